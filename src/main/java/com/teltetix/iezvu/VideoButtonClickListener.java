/*
 * Click handler that keeps its fragment; every click goes straight to the fragment's
 * video-streaming start, and the clicked view is not used.
 */
package com.teltetix.iezvu;

import android.view.View;

/**
 * Opens the phone's picker of videos to stream.
 */
class VideoButtonClickListener implements View.OnClickListener {
    final MediaStreamingMainFragment fragment;

    VideoButtonClickListener(MediaStreamingMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startVideoStreaming();
    }
}
