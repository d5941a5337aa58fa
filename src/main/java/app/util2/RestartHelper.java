/*
 * Restarts the UI by launching ModeSelectionActivity in a fresh task and marking the launch with a
 * restart reason extra of 1.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;

import com.teltetix.iezvu.activity.ModeSelectionActivity;

public abstract class RestartHelper {

  public static void restartApp(Activity ownerActivity) {
    Intent intent = new Intent();
    intent.setClass(ownerActivity, ModeSelectionActivity.class);
    // NEW_TASK together with CLEAR_TASK finishes every activity in the target task before the new
    // one starts.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("restart reason", 1);
    ownerActivity.startActivity(intent);
  }

}
