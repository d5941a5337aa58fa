/*
 * Renames one MediaStore playlist. The id comes from the "rename" extra and the new name from the
 * text field, and the update targets that playlist's own URI before finishing with RESULT_OK.
 */
package com.teltetix.iezvu.music.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.teltetix.mitenor.R;

/**
 * Gives the playlist whose id is the "rename" extra the name typed.
 */
public class RenamePlaylist extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_name);
        // getLongExtra gives 0 when the extra is missing, and the update then targets playlist id
        // 0.
        final long playlistId = getIntent().getLongExtra("rename", 0);
        final EditText name = (EditText) findViewById(R.id.playlist_name);
        name.setHint(R.string.rename_playlist_menu);
        findViewById(R.id.playlist_save).setOnClickListener(v -> {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name.getText().toString());
            getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId), values, null, null);
            setResult(RESULT_OK);
            finish();
        });
    }
}
