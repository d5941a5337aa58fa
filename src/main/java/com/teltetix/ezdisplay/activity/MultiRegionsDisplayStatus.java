/*
 * Fragment showing which region of a multi-region layout this display holds. It builds its own
 * DisplaySession from server arguments, registers for its callbacks, and reads layout and position
 * through the same object cast to RegionSession. Each layout, position or status callback
 * refreshes the text and image views through post, so the updates run on the views' UI thread. The
 * Select Layout button forwards to SelectLayoutListener, and the session is released in
 * onDestroyView.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.mitenor.R;

import display.DisplaySession;
import display.RegionSession;
import display.SessionFactory;

public class MultiRegionsDisplayStatus extends Fragment implements DisplaySession.Listener {
    private DisplaySession session;
    /**
     * The same object as session; the cast requires the factory's session to implement
     * RegionSession.
     */
    private RegionSession region;
    private TextView statusText;
    private ImageView statusImage;
    private MultiRegionsDisplayStatus.SelectLayoutListener listener;

    @Override
    public void onConnected(DisplaySession session) {

    }

    @Override
    public void onLayoutChanged(DisplaySession session, int layout, int position) {
        refresh();
    }

    @Override
    public void onPositionChanged(DisplaySession session, int layout, int position) {
        refresh();
    }

    @Override
    public void onStatusChanged(DisplaySession session) {
        refresh();
    }

    public void setListener(SelectLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Both runnables read layout and position when they run, not when posted; e.g. layout 4,
     * position 3 shows "4-3" and quad_4_3.
     */
    private void refresh() {
        statusText.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(String.format("%d-%d", region.getLayout(), region.getPosition()));
            }
        });

        statusImage.post(new Runnable() {
            @Override
            public void run() {
                statusImage.setImageResource(getLayoutImageRes(region.getLayout(), region.getPosition()));
            }
        });
    }

    /**
     * Layouts 0 and 1 ignore position, layout 2 accepts positions 1 and 2, and layout 4 accepts 1
     * to 4; any other pair returns 0.
     */
    private int getLayoutImageRes(int layout, int position) {
        if (layout == 0) {
            return R.drawable.quad_0;
        }
        else if (layout == 1) {
            return R.drawable.quad_1_1;
        }
        else if (layout == 2) {
            if (position == 1) {
                return R.drawable.quad_2_1;
            }
            else if (position == 2) {
                return R.drawable.quad_2_2;
            }
        }
        else if (layout == 4) {
            if (position == 1) {
                return R.drawable.quad_4_1;
            }
            else if (position == 2) {
                return R.drawable.quad_4_2;
            }
            else if (position == 3) {
                return R.drawable.quad_4_3;
            }
            else if (position == 4) {
                return R.drawable.quad_4_4;
            }
        }

        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.multi_regions_display_status, container, false);
        Bundle args = getArguments();
        String version = args.getString("com.teltetix.remote.MultiRegionsDisplayStatus.server_version");
        String address = args.getString("com.teltetix.remote.MultiRegionsDisplayStatus.server_address");
        int port = args.getInt("com.teltetix.remote.MultiRegionsDisplayStatus.server_port_number");
        session = SessionFactory.create(version, address, port);
        session.addListener(this);
        // The cast happens after the listener is registered on the session.
        region = (RegionSession) session;
        statusText = (TextView)layout.findViewById(R.id.statusTextView);
        statusImage = (ImageView)layout.findViewById(R.id.imageViewStatus);
        Button selectLayoutButton = (Button)layout.findViewById(R.id.buttonSelectLayout);
        selectLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectLayoutClicked(MultiRegionsDisplayStatus.this);
                }
            }
        });
        // Shows whatever the session reports at creation before any callback arrives.
        refresh();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (session != null) {
            // Detaches listeners, then releases through the factory, pairing with create in
            // onCreateView.
            session.clearListener(null);
            SessionFactory.release(session);
            session = null;
        }
    }
    /**
     * Implemented by the container, which reattaches itself after recreation.
     */
    public interface SelectLayoutListener {
        public void onSelectLayoutClicked(MultiRegionsDisplayStatus status);
    }
}
