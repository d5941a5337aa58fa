/*
 * Manual device-type picker. Each of the four device images passes a SetupWizard.DeviceType to
 * presenter.onDeviceTypeSelected, skip calls resetSetup, and back calls goBackPhase. Skip and
 * three of the device taps log an analytics event first; the projector tap logs none here.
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

public class GuideOptionFragment extends Fragment implements BackPressHandler {
    private SetupWizard presenter;

    private int getLayoutId() {
        return R.layout.layout_guide_option;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label "manual" tells this skip apart from the "first time use" skip on the
                // add-device screen.
                GaTracker.sendEvent("guide", "skip", "manual");
                presenter.resetSetup();
            }
        });

        view.findViewById(R.id.iv_wifi_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three device events share category "product" and action "manual"; only the
                // label tells wifi, wire and magic apart.
                GaTracker.sendEvent("product", "manual", "wifi");
                presenter.onDeviceTypeSelected(SetupWizard.DeviceType.DEVICE_TYPE_WIFI);
            }
        });

        view.findViewById(R.id.iv_wire_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("product", "manual", "wire");
                presenter.onDeviceTypeSelected(SetupWizard.DeviceType.DEVICE_TYPE_WIRE);
            }
        });

        view.findViewById(R.id.iv_magic_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("product", "manual", "magic");
                presenter.onDeviceTypeSelected(SetupWizard.DeviceType.DEVICE_TYPE_MAGIC);
            }
        });

        view.findViewById(R.id.iv_projector_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No event is sent for this choice here; ProjectorGuideFragment logs its own
                // projector_wire and projector_wifi labels.
                presenter.onDeviceTypeSelected(SetupWizard.DeviceType.DEVICE_TYPE_PROJECTOR);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returns true, so back only ever moves the presenter one phase back.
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
