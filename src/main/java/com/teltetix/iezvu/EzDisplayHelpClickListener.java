/*
 * Opens the help web page over the current page when its help button is tapped. The page's address
 * comes from a string resource. The help page is put on the back stack, so Back removes it.
 */
package com.teltetix.iezvu;

import android.os.Bundle;
import android.view.View;

import com.teltetix.mitenor.R;

/**
 * A page's help button: the help page, over the page until Back.
 */
class EzDisplayHelpClickListener implements View.OnClickListener {
    final MiteNorPageFragment fragment;

    EzDisplayHelpClickListener(MiteNorPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A new help fragment is made on every tap, so repeated taps stack more than one copy.
        DemoHelpWebViewFragment help = new DemoHelpWebViewFragment();
        Bundle args = new Bundle();
        // The address is passed as the "default_url" argument, taken from the default_web_page
        // string resource.
        args.putString("default_url", fragment.getString(R.string.default_web_page));
        help.setArguments(args);
        // The help page is added over android.R.id.content, the activity's whole content area.
        // Being on the back stack, it is popped by Back.
        fragment.getActivity().getFragmentManager().beginTransaction()
                .add(android.R.id.content, help).addToBackStack(null).commit();
    }
}
