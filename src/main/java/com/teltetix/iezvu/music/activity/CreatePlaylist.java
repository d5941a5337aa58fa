/*
 * A single-field screen that inserts a row into MediaStore's external audio playlists with the
 * typed name, then finishes with RESULT_OK.
 */
package com.teltetix.iezvu.music.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.teltetix.mitenor.R;

/**
 * Asks for a name and adds an empty playlist of that name to the phone's media store.
 */
public class CreatePlaylist extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_name);
        // The playlist_name layout is shared with RenamePlaylist; only the hint differs.
        final EditText name = (EditText) findViewById(R.id.playlist_name);
        name.setHint(R.string.new_playlist);
        findViewById(R.id.playlist_save).setOnClickListener(v -> {
            // The name is stored exactly as typed, with no trimming and no check for empty or
            // repeated names. The insert runs on the main thread before finish.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name.getText().toString());
            getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // RESULT_OK tells the starting screen that the save was attempted.
            setResult(RESULT_OK);
            finish();
        });
    }
}
