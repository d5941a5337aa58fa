/*
 * Wraps PendingIntent creation for activities and services, adding the mutability flag required
 * from API 31. Activity intents are made mutable and service intents immutable, and the caller's
 * other flags are kept by OR-ing.
 */
package app.util2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PendingIntents {
  public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flag) {
    // Below API 31 the caller's flag passes through unchanged.
    if (Build.VERSION.SDK_INT >= 31) {
      flag |= PendingIntent.FLAG_MUTABLE;
    }
    return PendingIntent.getActivity(context, requestCode, intent, flag);
  }

  public static PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flag) {
    if (Build.VERSION.SDK_INT >= 31) {
      flag |= PendingIntent.FLAG_IMMUTABLE;
    }
    return PendingIntent.getService(context, requestCode, intent, flag);
  }
}
