/*
 * Themes tile: FragmentFunc shows a new ThemeFragment, and saved use is recorded under the theme
 * service key.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Fragment;

import com.teltetix.ezdisplay.activity.ThemeFragment;

import app.service.ServiceBitmask;

/**
 * The app's themes (ThemeRegistry).
 */
public class ThemeFunc extends FragmentFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_THEME.getKey();
    }

    @Override
    protected Fragment createFragment() {
        return new ThemeFragment();
    }
}
