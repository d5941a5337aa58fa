/*
 * Builds the action bar's tabs in onCreate from the intent's extras, and each tab's fragment gets
 * its own copy of the server's version, address and port under its own key prefix. The three
 * support methods and createMediaStreamingTab are hooks for subclasses. The selected tab's tag is
 * saved so that a recreated activity reopens on it.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezdisplay.R;
import com.teltetix.falcon.Falcon;
import com.teltetix.iezvu.fragment.DropboxListFragment;

/**
 * The older remote's screen for one projector (the intent's server address, ports and
 * projector_info): a tab per function that it streams to the projector (media, and where the
 * subclass keeps them, the split screen and Dropbox), opening on "default_tab" where it is one of
 * them.
 */
public class TabActivity extends Activity {
    /**
     * Prefix of both the intent's extra keys and the tab tags, so a tag compares equal to a
     * default_tab value.
     */
    private static final String EXTRA = "com.teltetix.remote.TabActivity.";
    private static final long DOUBLE_PRESS_MS = 2000;

    private long lastBackPress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Falcon.ProjectorInfo projectorInfo = extras.getParcelable(EXTRA + "projector_info");
        // After a recreation the saved tab wins over the intent's default_tab.
        String defaultTab = savedInstanceState != null ? savedInstanceState.getString("tab") : extras.getString(EXTRA + "default_tab");
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The media tab is always added first, so it stays selected when default_tab names none of
        // the tabs.
        addTab(actionBar, createMediaStreamingTab(actionBar, projectorInfo).setText(R.string.media_icon_text).setTag(EXTRA + "media_streaming"), defaultTab);
        if (supportsMultiRegions()) {
            Bundle args = new Bundle();
            String key = "com.teltetix.remote.MultiRegionsDisplayFragment.";
            args.putString(key + "server_version", extras.getString(EXTRA + "server_version"));
            args.putString(key + "server_address", extras.getString(EXTRA + "server_address"));
            // The port comes from the intent's ez_display_port_number and reaches the fragment as
            // server_port_number.
            args.putInt(key + "server_port_number", extras.getInt(EXTRA + "ez_display_port_number"));
            addTab(actionBar, newTab(actionBar, EXTRA + "multi_regions", MultiRegionsDisplayFragment.class, args).setText(R.string.split_screen_icon_text), defaultTab);
        }
        if (supportsDropbox()) {
            Bundle args = new Bundle();
            // Dropbox gets a device info built from the projector info, not the server's address.
            args.putParcelable("DEVICE_INFO_KEY", new PigeonDeviceInfo(projectorInfo));
            addTab(actionBar, newTab(actionBar, EXTRA + "dropbox", DropboxListFragment.class, args).setText(R.string.listitem_content_dropbox), defaultTab);
        }
    }

    private ActionBar.Tab newTab(ActionBar actionBar, String tag, Class<? extends android.app.Fragment> fragmentClass, Bundle args) {
        return actionBar.newTab().setTag(tag).setTabListener(new FragmentTabListener(this, this, tag, fragmentClass, args));
    }

    private void addTab(ActionBar actionBar, ActionBar.Tab tab, String defaultTab) {
        // A tab is selected if its tag equals defaultTab or if it is the first. With defaultTab
        // null only the media tab is selected; with the Dropbox tag the media tab is selected on
        // adding, and then Dropbox takes over as it is added.
        actionBar.addTab(tab, tab.getTag().equals(defaultTab) || actionBar.getTabCount() == 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActionBar.Tab tab = getActionBar().getSelectedTab();
        if (tab != null) {
            // Tags are the strings set in newTab, so the cast holds.
            outState.putString("tab", (String) tab.getTag());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected boolean supportsDropbox() {
        return true;
    }

    protected boolean supportsMultiRegions() {
        return true;
    }

    protected boolean allowDoublePressExit() {
        return true;
    }

    /**
     * Subclasses may build the media tab differently; the caller sets its text and tag afterwards.
     */
    protected ActionBar.Tab createMediaStreamingTab(ActionBar actionBar, Falcon.ProjectorInfo pi) {
        Bundle extras = getIntent().getExtras();
        Bundle args = new Bundle();
        String key = "com.teltetix.remote.MediaStreamingFragment.";
        args.putString(key + "server_version", extras.getString(EXTRA + "server_version"));
        args.putString(key + "server_address", extras.getString(EXTRA + "server_address"));
        args.putInt(key + "server_port_number", extras.getInt(EXTRA + "ez_display_port_number"));
        return newTab(actionBar, EXTRA + "media_streaming", MediaStreamingFragment.class, args);
    }

    /**
     * Where the subclass allows it, the first Back only warns, and a second within two seconds
     * leaves.
     */
    @Override
    public void onBackPressed() {
        // With fragments on the back stack, Back pops them as usual.
        if (getFragmentManager().getBackStackEntryCount() == 0 && allowDoublePressExit()) {
            long now = System.currentTimeMillis();
            // lastBackPress starts at 0, so the first press always warns. After a warning at 10
            // 000 ms, a press at 11 500 leaves, while one at 12 500 warns again.
            if (now - lastBackPress > DOUBLE_PRESS_MS) {
                lastBackPress = now;
                Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        super.onBackPressed();
    }
}
