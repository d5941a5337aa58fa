package com.actions.gallery3d.app;

import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): the gallery's pages, one on top of the other;
 * Back closes the top one. The pages are kept in a bundle by their class and data.
 */
public class StateManager {
    private static final String KEY_CLASSES = "gallery_page_classes";
    private static final String KEY_DATA = "gallery_page_data";
    private final AbstractGalleryActivityInterface activity;
    private final Stack<AlbumSetPage> pages = new Stack<>();

    public StateManager(AbstractGalleryActivityInterface activity) {
        this.activity = activity;
    }

    public void startState(Class<? extends AlbumSetPage> pageClass, Bundle data) {
        AlbumSetPage page;
        try {
            page = pageClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (!pages.isEmpty()) {
            pages.peek().hide();
        }
        pages.push(page);
        page.show(activity, data);
    }

    public int getStateCount() {
        return pages.size();
    }

    public void onBackPressed() {
        // With one page left, Back does nothing here, while the Gallery3D engine's StateManager
        // finishes the activity when its last page is closed.
        if (pages.size() > 1) {
            pages.pop().hide();
            pages.peek().show(activity, pages.peek().getData());
        }
    }

    public void saveState(Bundle outState) {
        ArrayList<String> classes = new ArrayList<>();
        ArrayList<Bundle> data = new ArrayList<>();
        for (AlbumSetPage page : pages) {
            classes.add(page.getClass().getName());
            data.add(page.getData());
        }
        outState.putStringArrayList(KEY_CLASSES, classes);
        outState.putParcelableArrayList(KEY_DATA, data);
    }

    @SuppressWarnings("unchecked")
    public void restoreFromState(Bundle inState) {
        destroy();
        ArrayList<String> classes = inState.getStringArrayList(KEY_CLASSES);
        ArrayList<Bundle> data = inState.getParcelableArrayList(KEY_DATA);
        if (classes == null || data == null) {
            return;
        }
        for (int i = 0; i < classes.size(); i++) {
            try {
                startState((Class<? extends AlbumSetPage>) Class.forName(classes.get(i)), data.get(i));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void pause() {
        if (!pages.isEmpty()) {
            pages.peek().hide();
        }
    }

    public void resume() {
        if (!pages.isEmpty()) {
            pages.peek().show(activity, pages.peek().getData());
        }
    }

    public void destroy() {
        while (!pages.isEmpty()) {
            pages.pop().hide();
        }
    }

    public void onConfigurationChange(Configuration config) {
        resume();
    }
}
