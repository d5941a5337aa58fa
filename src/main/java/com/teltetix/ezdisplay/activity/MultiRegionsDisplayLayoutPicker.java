/*
 * Fragment offering single, twin and quad layout buttons. Single reports layout 1, position 1
 * directly. Twin and quad open a MultiRegionsDisplayPositionPicker for 2 or 4 regions, which
 * reports the chosen position back here; this fragment then forwards layout and position to its
 * LayoutSelectedListener.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mitenor.R;

public class MultiRegionsDisplayLayoutPicker extends Fragment implements MultiRegionsDisplayPositionPicker.PositionSelectedListener {
    /**
     * Not saved with the fragment, so after recreation the host must set it again, as
     * MultiRegionsDisplayFragment does by looking this picker up by tag.
     */
    private LayoutSelectedListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.multi_regions_layout_picker, container, false);

        layout.findViewById(R.id.single).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLayoutSelected(MultiRegionsDisplayLayoutPicker.this, 1, 1);
                }
            }
        });

        layout.findViewById(R.id.twin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPositionPicker(2);
            }
        });

        layout.findViewById(R.id.quad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPositionPicker(4);
            }
        });

        return layout;

    }

    /**
     * The region count goes into the "layout" argument that the position picker reads back through
     * getLayout. The unnamed back stack entry lets back return to this picker.
     */
    private void showPositionPicker(int layout) {
        Bundle bundle = new Bundle();
        bundle.putInt("layout", layout);

        Fragment picker = new MultiRegionsDisplayPositionPicker();
        picker.setArguments(bundle);
        ((MultiRegionsDisplayPositionPicker)picker).setListener(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.root, picker);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onPositionSelected(MultiRegionsDisplayPositionPicker picker, int position) {
        if (listener != null) {
            // The layout comes from the picker's own arguments; e.g. quad then the second region
            // gives (4, 2).
            listener.onLayoutSelected(this, picker.getLayout(), position);
        }
    }

    public void setListener(LayoutSelectedListener listener) {
        this.listener = listener;
    }

    public interface LayoutSelectedListener {
        public void onLayoutSelected(MultiRegionsDisplayLayoutPicker picker, int layout, int position);
    }
}
