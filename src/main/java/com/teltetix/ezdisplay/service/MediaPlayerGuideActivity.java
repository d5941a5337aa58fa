/*
 * Shows the media player guide layout and closes as soon as the view with id media_player_guide is
 * tapped; it keeps no state and returns no result to its caller.
 */
package com.teltetix.ezdisplay.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.teltetix.mitenor.R;

public class MediaPlayerGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player_guide);
        findViewById(R.id.media_player_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
