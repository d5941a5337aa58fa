/*
 * Projector sub-choice screen. A wired projector goes to the presenter as DEVICE_TYPE_WIRE, the
 * same type as the generic wire device. A wireless projector starts direct connect instead of
 * selecting a type. Skip resets the setup, and back steps back a phase.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

import analytics.GaTracker;

public class ProjectorGuideFragment extends Fragment implements BackPressHandler {
    private SetupWizard presenter;

    private int getLayoutId() {
        return R.layout.layout_projector_guide;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the skip buttons on the other guide screens, this one logs no analytics
                // event.
                presenter.resetSetup();
            }
        });

        view.findViewById(R.id.iv_projector_wire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("product", "manual", "projector_wire");
                // The wired projector reuses the wire device flow; only the analytics label tells
                // the two apart.
                presenter.onDeviceTypeSelected(SetupWizard.DeviceType.DEVICE_TYPE_WIRE);
            }
        });

        view.findViewById(R.id.iv_projector_wireless).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("product", "manual", "projector_wifi");
                // This path calls startDirectConnect rather than onDeviceTypeSelected.
                presenter.startDirectConnect();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returns true, so the host never handles back on this screen.
        presenter.goBackPhase();
        return true;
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
        View view = inflater.inflate(getLayoutId(), container, false);
        bindViews(view);
        return view;
    }
}
