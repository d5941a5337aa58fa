package com.actions.gallery3d.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): a plain frame that holds the page on top of
 * the gallery's pages, in place of the engine's OpenGL view.
 */
public class GLRootView extends FrameLayout implements GLRoot {
    private final ReentrantLock renderLock = new ReentrantLock();

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void lockRenderThread() {
        renderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        renderLock.unlock();
    }

    public void onPause() {
        // Only hides the frame; the engine's view pauses its render thread instead.
        setVisibility(INVISIBLE);
    }

    public void onResume() {
        setVisibility(VISIBLE);
    }
}
