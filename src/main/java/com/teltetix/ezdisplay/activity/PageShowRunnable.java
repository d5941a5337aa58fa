/*
 * On the UI thread, stops current playback, shows the player view and plays the probed URL with
 * empty strings for the remaining arguments.
 */
package com.teltetix.ezdisplay.activity;

class PageShowRunnable implements Runnable {
    final PageFetchTask task;

    PageShowRunnable(PageFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.client.fragment.stopPlayback();
        task.client.fragment.showPlayerView();
        task.client.fragment.playMedia(task.url, "", "", "", "", "");
    }
}
