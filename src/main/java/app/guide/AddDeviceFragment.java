/*
 * Shows the first screen of the setup guide and passes its two taps to the SetupWizard presenter,
 * logging an analytics event before each one. The host must call setPresenter before either view
 * is tapped, because the click handlers use the presenter without a null check.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.mitenor.R;

import analytics.GaTracker;

public class AddDeviceFragment extends Fragment {
    /**
     * Set only through setPresenter; nothing in this class restores it, so it stays null on a new
     * instance until the host sets it.
     */
    private SetupWizard presenter;

    private int getLayoutId() {
        return R.layout.layout_add_device;
    }

    private void bindClicks(View view) {
        view.findViewById(R.id.iv_adddevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before the presenter call, so it is logged whatever
                // startQrScan then does.
                GaTracker.sendEvent("guide", "start guide", "first time use");
                presenter.startQrScan();
            }
        });
        view.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "skip", "first time use");
                presenter.resetSetup();
            }
        });
    }

    public void setPresenter(SetupWizard presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        bindClicks(view);
        return view;
    }
}
