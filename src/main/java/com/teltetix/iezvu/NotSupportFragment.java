/*
 * A fragment shown over the screen when the device can't play a file. Taps go to the
 * NotSupportListener set through setListener: the More button calls onMoreClicked, and a tap
 * anywhere else on the view calls onDialogClicked. The fragment itself neither closes nor opens
 * anything.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mitenor.R;

/**
 * Tells over the screen that the device can't play this file: "More" opens the help page, a tap
 * anywhere else closes the message.
 */
public class NotSupportFragment extends Fragment {
    /**
     * The listener is read only when a tap happens, so it must be set before the view can be
     * tapped.
     */
    private NotSupportListener listener;

    public interface NotSupportListener {
        void onMoreClicked();

        void onDialogClicked();
    }

    public void setListener(NotSupportListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, since the fragment manager
        // adds it itself.
        View view = inflater.inflate(R.layout.not_support, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogClicked();
            }
        });
        // The More button handles its own taps, so those taps never reach the whole-view listener
        // above.
        view.findViewById(R.id.not_support_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMoreClicked();
            }
        });
        return view;
    }
}
