/*
 * Reuses the device list dialog with its own layout and an edit button whose taps go to an
 * EditListener. The parent's reload also leaves out the demo entry for this class.
 */
package com.teltetix.iezvu.devicelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.teltetix.mitenor.R;

public class EZChannelDeviceList extends DeviceListDialog {
    EditListener editListener;

    public void setEditListener(EditListener listener) {
        editListener = listener;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.device_list_dialog_ezchannel;
    }

    @Override
    protected View decorateView(View view) {
        ImageButton edit = (ImageButton)view.findViewById(R.id.ezchannel_edit_button);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check here, so setEditListener must be called before the button
                // can be tapped.
                editListener.onEdit();
            }
        });
        return view;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only delegates to the parent, which calls the overridden getLayoutId and decorateView.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    public static interface EditListener {
        void onEdit();
    }
}
