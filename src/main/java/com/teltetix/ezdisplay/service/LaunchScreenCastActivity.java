package com.teltetix.ezdisplay.service;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import checker.ServiceChecker;

/**
 * Trampoline activity with no UI of its own, for a computer's adb mirror and an attached USB
 * accessory; it always finishes once ServiceChecker reports back,
 * whether or not anything was forwarded.
 */
public class LaunchScreenCastActivity extends Activity {
    private void forwardAdbMirrorIntent(Intent intent) {
        String action = intent.getAction();

        // Any other action is ignored, so launching without this action only runs the check and
        // closes.
        if (action != null && action.equals("com.teltetix.ezdisplay.service.initadbmirror")) {
            // A missing port arrives as -1 and missing rates as 0; these defaults are passed on
            // unchanged for the service to handle.
            int port = intent.getIntExtra("port", -1);
            int frameRate = intent.getIntExtra("framerate", 0);
            int bitRate = intent.getIntExtra("bitrate", 0);

            Intent i = new Intent(this, UsbMirrorService.class);
            i.setAction("com.teltetix.ezdisplay.service.initadbmirror");
            i.putExtra("port", port);
            i.putExtra("framerate", frameRate);
            i.putExtra("bitrate", bitRate);

            String msg = intent.getStringExtra("msg");

            // The msg extra is copied only when present, so the service sees it absent rather than
            // null.
            if (msg != null) {
                i.putExtra("msg", msg);
            }

            startService(i);
        } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
            // An accessory host (a car unit or dongle) on the cable shows the screen over USB.
            Intent i = new Intent(this, UsbAccessoryMirrorService.class);
            i.setAction("com.teltetix.ezdisplay.service.initaccessorymirror");
            i.putExtra("com.teltetix.ezdisplay.service.usb_accessory", (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
            startService(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceChecker.check(this, new ServiceChecker.Callback() {
            @Override
            public void onSuccess() {
                // Forwarding happens only after a successful check, so the service is never
                // started when the check fails.
                forwardAdbMirrorIntent(getIntent());
                finish();
            }

            @Override
            public void onFailure() {
                finish();
            }
        });
    }
}
