/*
 * Shows a styled alert with a title and message but no buttons, built on the given activity.
 */
package account;

import android.app.Activity;
import android.app.AlertDialog;

import com.teltetix.mitenor.R;

public abstract class Dialogs {

  public static void showAlert(Activity activity, String title, String message) {
    new AlertDialog.Builder(activity, R.style.DialogStyle).setTitle(title)
        .setMessage(message).show();
  }

}
