/*
 * Opens the hotspot setup dialog for a device, sometimes after a four-page tutorial pop-up.
 * invokeFunction decides whether the tutorial runs; both of its exit paths then lead into
 * showWifiApDialog. The dialog's callbacks first forward to the optional outside listener and then
 * show a toast, dismiss the dialog, or both. The outside listener is read when each callback
 * fires, so a listener set after invokeFunction still receives events.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.popupinfo.PopUp;
import com.teltetix.iezvu.wifiap.WifiApDialogFragment;

import app.service.ServiceBitmask;

import app.config.FeatureFlags;

public class WifiApFunc extends ServiceFunc {
    private WifiApDialogFragment.ConnectionCallbacks wifiApListener;
    @Override
    protected String getTag() {
        return WifiApFunc.class.toString();
    }
    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_WIFIAP.getKey();
    }
    @Override
    public void invokeFunction(final Activity activity, int mediaPlayerWindowResId, final DeviceInfo deviceInfo, Bundle useArguments, String sessionId) {
        int[] hotspotDemoImageResIDs = {R.drawable.wifiap_01, R.drawable.wifiap_02, R.drawable.wifiap_03, R.drawable.wifiap_04};
        final PopUp popUp = new PopUp(hotspotDemoImageResIDs);
        // The tutorial runs only when PopUp allows it for this tag and the tutorial feature flag
        // is on; otherwise the dialog opens straight away.
        if (PopUp.shouldShowMessage(activity, getTag()) && FeatureFlags.isTutorialEnabled()) {
            popUp.setSwipeMode(false);
            popUp.setListener(new PopUp.PopUpListener() {
                @Override
                public void onFinished() {
                    // Only finishing the tutorial saves the skip for this tag; cancelling just
                    // dismisses it, so the tutorial can appear again on a later call.
                    popUp.saveSkipMessage(activity, getTag());
                    popUp.dismiss();
                    showWifiApDialog(activity, deviceInfo);
                }

                @Override
                public void onCanceled(int lastPage) {
                    popUp.dismiss();
                    showWifiApDialog(activity, deviceInfo);
                }
            });
            popUp.show(activity.getFragmentManager(), null);
        } else {
            showWifiApDialog(activity, deviceInfo);
        }
    }
    private void showWifiApDialog(final Activity activity, final DeviceInfo deviceInfo) {
        final WifiApDialogFragment wifiApDialogFragment = new WifiApDialogFragment();
        Bundle arg = new Bundle();
        // The device is handed to the dialog through its arguments bundle under this key rather
        // than through a setter.
        arg.putParcelable("com.teltetix.wifiap.deviceinfobundle", deviceInfo);
        wifiApDialogFragment.setArguments(arg);
        wifiApDialogFragment.setListener(new WifiApDialogFragment.ConnectionCallbacks() {
            @Override
            public void onDataSendCompleted() {
                if (wifiApListener!= null) {
                    wifiApListener.onDataSendCompleted();
                }
                Toast.makeText(activity, R.string.hotspot_dongle_connect, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnectClicked() {
                if (wifiApListener!= null) {
                    wifiApListener.onConnectClicked();
                }
                wifiApDialogFragment.dismiss();
                Toast.makeText(activity, R.string.hotspot_prepare, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelClicked() {
                if (wifiApListener!= null) {
                    wifiApListener.onCancelClicked();
                }
                wifiApDialogFragment.dismiss();
            }

            @Override
            public void onError() {
                if (wifiApListener!= null) {
                    wifiApListener.onError();
                }
                // Unlike the other toasts, which use string resources, this message is a fixed
                // literal and is not localized.
                Toast.makeText(activity, "SSID or Password format error", Toast.LENGTH_LONG).show();
                wifiApDialogFragment.dismiss();
            }
        });
        wifiApDialogFragment.show(activity.getFragmentManager(), null);
    }

    public void setWifiApListener(WifiApDialogFragment.ConnectionCallbacks wifiApListener) {
        this.wifiApListener = wifiApListener;
    }
}
