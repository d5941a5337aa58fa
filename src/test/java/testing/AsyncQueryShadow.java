/*
 * Replaces Robolectric's AsyncQueryHandler so that startQuery runs the query on the application's
 * content resolver at once. It then posts onQueryComplete to the handler rather than calling it
 * directly. The result therefore arrives only when the handler's looper runs, never inside
 * startQuery itself.
 */
package testing;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAsyncQueryHandler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A query's answer comes on the handler's own thread, as on a phone; Robolectric's handler
 * answers on the thread that asked.
 */
@Implements(AsyncQueryHandler.class)
public class AsyncQueryShadow extends ShadowAsyncQueryHandler {
    /**
     * The real handler this shadow belongs to; its looper is the one that receives the result.
     */
    @RealObject
    private AsyncQueryHandler handler;

    @Implementation
    @Override
    protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, projection, selection, selectionArgs, orderBy);
        // onQueryComplete is protected, so it is called by reflection with the cursor already
        // fetched, which can be null if the provider returned none.
        handler.post(() -> ReflectionHelpers.callInstanceMethod(handler, "onQueryComplete",
                ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie), ClassParameter.from(Cursor.class, cursor)));
    }
}
