package com.teltetix.iezvu;

import android.view.View;

/**
 * Opens the phone's picker of music to stream.
 */
class AudioButtonClickListener implements View.OnClickListener {
    /**
     * The fragment that owns the streaming screen; the click is handed to it unchanged.
     */
    final MediaStreamingMainFragment fragment;

    AudioButtonClickListener(MediaStreamingMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The fragment decides how music streaming starts; this listener only forwards the tap.
        fragment.startMusicStreaming();
    }
}
