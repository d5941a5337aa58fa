/*
 * Base for the music list fragments: callers can hold any subclass and call refresh with a Context
 * to have it reload its rows.
 */
package com.teltetix.iezvu.music;

import android.app.ListFragment;
import android.content.Context;

/**
 * A list of the phone's music that reloads its rows from the media store.
 */
public abstract class RefreshListFragment extends ListFragment {

    public abstract void refresh(Context context);
}
