/*
 * One listener per action-bar tab keeps that tab's fragment. The fragment is made on first
 * selection and placed in the activity's content view under the tag. It is then attached and
 * detached as the tab is selected and left, so the same instance and its state survive tab
 * switches.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

/**
 * Shows a tab's screen (made once, with its arguments, under the tab's tag) while its tab is
 * selected, and detaches it while another is.
 */
public class FragmentTabListener implements ActionBar.TabListener {
    private final Context context;
    private final String tag;
    private final Class<? extends Fragment> fragmentClass;
    private final Bundle args;
    private Fragment fragment;

    public FragmentTabListener(Activity activity, Context context, String tag, Class<? extends Fragment> fragmentClass, Bundle args) {
        this.context = context;
        this.tag = tag;
        this.fragmentClass = fragmentClass;
        this.args = args;
        // A screen kept from before the activity was made again is its tab's screen.
        fragment = activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment == null) {
            // Creating it here and adding it under the tag is what lets the constructor's lookup
            // find it again after the activity is recreated.
            fragment = Fragment.instantiate(context, fragmentClass.getName(), args);
            ft.add(android.R.id.content, fragment, tag);
        } else {
            ft.attach(fragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment != null) {
            // Detaching keeps the fragment in the manager with its view torn down, so selecting
            // the tab again reattaches the same instance.
            ft.detach(fragment);
        }
    }

    /**
     * Reselecting the shown tab changes nothing.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
