/*
 * Builds its page in code rather than from a layout: a single centred text view created from the
 * inflater's context, showing the settings page text.
 */
package com.teltetix.iezvu;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetix.mitenor.R;

/**
 * The older remote's last page: while it is selected, the device shows its settings.
 */
public class SettingsFragment extends MiteNorPageFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.settings_page_text);
        return text;
    }
}
