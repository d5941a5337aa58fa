package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the Google sign-in screen (a sign-in service, not rebuilt): it answers at once
 * with the cancel intent that it was given.
 */
public class AppAuthActivity extends Activity {
    /**
     * The sign-in's answer (the redirect's URI), handed back to this screen.
     */
    public static Intent createDataIntent(Context context, Uri uri) {
        return new Intent(context, AppAuthActivity.class).setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingIntent cancel = getIntent().getParcelableExtra("cancelIntent");
        try {
            if (cancel != null) {
                cancel.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // The calling screen is gone; there is no one to answer.
        }
        finish();
    }
}
