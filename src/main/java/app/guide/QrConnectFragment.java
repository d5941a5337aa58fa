/*
 * Shows the result of a QR scan: the network SSID and, when present, the device name and image,
 * then asks the user yes or no. Yes calls retryLastConnection, no calls onSsidInvalid, and back
 * steps back a phase. onCreate reads the data from an Intent stored as a Parcelable in the
 * arguments; onCreate runs before onCreateView, so the fields are filled in before the views are
 * bound.
 */
package app.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.google.gson.Gson;

import java.io.File;

import app.wifi.WifiUtils;
import model.DeviceInfo2;

public class QrConnectFragment extends Fragment implements BackPressHandler {
    private SetupWizard presenter;

    private TextView ssidView;
    private String ssid;
    private TextView deviceNameView;
    private ImageView deviceImageView;

    /**
     * Intent whose extras carry the scan result: the SSID and the device info as JSON.
     */
    private Intent intent;
    /**
     * Stays null when the device-info extra is missing or empty, and showDeviceInfo then leaves
     * the views unchanged.
     */
    private DeviceInfo2 deviceInfo;

    private int getLayoutId() {
        return R.layout.layout_guide_qrconnect;
    }

    private void bindViews(View view) {
        ssidView = (TextView) view.findViewById(R.id.tv_ssid);
        // A null SSID leaves the layout's own text in tv_ssid.
        if (ssid != null) {
            ssidView.setText(ssid);
        }

        deviceNameView = (TextView) view.findViewById(R.id.tv_device_name);
        deviceImageView = (ImageView) view.findViewById(R.id.iv_device_img);
        showDeviceInfo();

        view.findViewById(R.id.iv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.retryLastConnection();
            }
        });

        view.findViewById(R.id.iv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSsidInvalid();
            }
        });
    }

    /**
     * The name comes from deviceInfo, but the image comes from the file that WifiUtils locates for
     * the activity. If that file does not exist, the image view keeps its layout image.
     */
    private void showDeviceInfo() {
        if (deviceInfo != null) {
            deviceNameView.setText(deviceInfo.getName());
            File f = WifiUtils.getDeviceImageFile(getActivity());
            if (f.exists()) {
                // decodeFile returns null for an unreadable file, and setImageBitmap(null) then
                // clears the image.
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                deviceImageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        presenter.goBackPhase();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            intent = getArguments().getParcelable("qrconnect.key.data");

            ssid = intent.getStringExtra("qrcode.result.key");

            String deviceInfoStr = intent.getStringExtra("qrcode.result.deviceinfo");
            // Gson runs only for non-empty JSON, so a missing or empty extra leaves deviceInfo
            // null.
            if (deviceInfoStr != null && !deviceInfoStr.isEmpty()) {
                deviceInfo = new Gson().fromJson(deviceInfoStr, DeviceInfo2.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        bindViews(view);
        return view;
    }
}
