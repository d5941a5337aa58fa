package app.future;

import org.json.JSONException;

/**
 * A future fed through its FutureCallback: an incoming exception fails it,
 * an incoming result is passed to handleResult.
 */
public abstract class JsonResultFuture extends SettableFuture implements FutureCallback {
    @Override
    public void onComplete(Exception e, Object result) {
        // Results arriving after a cancel are dropped.
        if (isCancelled())
            return;
        if (e != null) {
            onFailure(e);
            return;
        }

        try {
            handleResult(result);
        }
        catch (Exception ex) {
            onFailure(ex);
        }
    }

    protected void onFailure(Exception e) {
        setException(e);
    }

    protected abstract void handleResult(Object result) throws JSONException;
}
