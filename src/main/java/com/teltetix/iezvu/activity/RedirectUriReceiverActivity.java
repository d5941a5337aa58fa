/*
 * Takes the URI from its launch intent, passes it to AppAuthActivity.createDataIntent, starts the
 * returned intent and finishes at once, so it never stays on screen.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class RedirectUriReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();
        Uri uri = data.getData();
        Intent openBrowserIntent = AppAuthActivity.createDataIntent(this, uri);
        startActivity(openBrowserIntent);
        finish();
    }
}
