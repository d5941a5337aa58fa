/*
 * Adapts the shared tab activity for this app: Dropbox, multiple regions and double-press exit are
 * switched off, and the media streaming tab shows MediaStreamingMainFragment. The tab's arguments
 * carry the projector info and, when the launching intent has one, its sub_function, which makes
 * the fragment open a picker as soon as it is created.
 */
package com.teltetix.iezvu;

import android.app.ActionBar;
import android.os.Bundle;

import com.teltetix.ezdisplay.activity.FragmentTabListener;
import com.teltetix.falcon.Falcon;

public class TabActivity extends com.teltetix.ezdisplay.activity.TabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean supportsDropbox() {
        return false;
    }

    @Override
    protected boolean supportsMultiRegions() {
        return false;
    }

    @Override
    protected boolean allowDoublePressExit() {
        return false;
    }

    @Override
    protected ActionBar.Tab createMediaStreamingTab(ActionBar actionBar, Falcon.ProjectorInfo pi) {
        Bundle args = new Bundle();
        args.putParcelable("projector_info", pi);
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the intent carries no extras, so that case is skipped.
        if (extras != null && extras.containsKey("sub_function")) {
            args.putString("sub_function", extras.getString("sub_function"));
        }
        // No fragment is created here; the tag, the fragment class and the arguments bundle built
        // above are all handed to FragmentTabListener.
        String str = "com.teltetix.remote.TabActivity.media_streaming";
        return actionBar.newTab().setTabListener(new FragmentTabListener(this, this, str, MediaStreamingMainFragment.class, args));
    }
}
