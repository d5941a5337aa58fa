/*
 * Builds a non-cancelable dialog that shows an indeterminate spinner, tinted with the accent
 * colour, beside a message from a string resource. The dialog is returned unshown, so the caller
 * must show it and later dismiss it.
 */
package account;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.teltetix.mitenor.R;

public abstract class ProgressDialogs {

  public static AlertDialog createProgressDialog(Context context, int messageResId) {
    LinearLayout statusLayout = new LinearLayout(context);
    statusLayout.setOrientation(LinearLayout.HORIZONTAL);
    // These padding values are raw pixels, not density-scaled.
    statusLayout.setPadding(30, 30, 30, 30);
    statusLayout.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    llParam.gravity = Gravity.CENTER;
    statusLayout.setLayoutParams(llParam);
    ProgressBar progressBar = new ProgressBar(context);
    progressBar.setIndeterminate(true);
    // The right padding of 30 pixels keeps the spinner apart from the text.
    progressBar.setPadding(0, 0, 30, 0);
    progressBar.setLayoutParams(llParam);
    progressBar
        .getIndeterminateDrawable()
        .setColorFilter(
            ContextCompat.getColor(context, R.color.colorAccent),
            PorterDuff.Mode.SRC_IN);
    // A fresh params object is made so that the text view does not share the one already set on
    // the layout and the spinner.
    llParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    llParam.gravity = Gravity.CENTER;
    TextView tvText = new TextView(context);
    tvText.setText(messageResId);
    tvText.setTextAppearance(context, R.style.AmTextStyle);
    tvText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
    tvText.setLayoutParams(llParam);
    statusLayout.addView(progressBar);
    statusLayout.addView(tvText);
    AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(context,
        R.style.DialogStyle);
    // With cancelling turned off, back presses and outside taps do not close the dialog.
    progressDialogBuilder.setCancelable(false);
    progressDialogBuilder.setView(statusLayout);
    return progressDialogBuilder.create();
  }
}
