/*
 * Asks the user for screen-capture permission as soon as it is created, then hands the outcome to
 * one of three mirror services, chosen by the projection_type extra read in onCreate. On approval,
 * the chosen service gets a startmirror action carrying the result code and data intent. On
 * refusal, it stops the mirror through DeviceManager, sends the same service a cancelmirror action
 * and posts an AudioStateEvent(false). The activity finishes after any result.
 */
package com.teltetix.ezdisplay.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import device.DeviceManager;
import event.AudioStateEvent;

import org.greenrobot.eventbus.EventBus;

public class ProjectionActivity extends Activity {
    // 1 selects the USB mirror service, anything else the screen cast service
    private int projectionType = 0;

    private void requestScreenCapture() {
        MediaProjectionManager ms = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent;
        // From API 34 the request is tied to the default display through a MediaProjectionConfig;
        // older versions use the plain capture intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            captureIntent = ms.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        } else {
            captureIntent = ms.createScreenCaptureIntent();
        }
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(captureIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 1) {
            Log.i("iEzVu", "Starting screen capture");
            Class serviceClass = ScreenCastService.class;
            // Type 1 maps to UsbMirrorService and 2 to UsbAccessoryMirrorService; 0 or any other
            // value keeps ScreenCastService.
            if (projectionType == 1) {
                serviceClass = UsbMirrorService.class;
            } else if (projectionType == 2) {
                serviceClass = UsbAccessoryMirrorService.class;
            }
            if (resultCode != Activity.RESULT_OK) {
                Log.i("iEzVu", "User cancelled");
                Toast.makeText(this, "user cancel", Toast.LENGTH_SHORT).show();
                DeviceManager.getInstance().getApiManager().stopMirror();
                Intent i = new Intent(this, serviceClass);
                i.setAction("com.teltetix.ezdisplay.service.cancelmirror");
                startService(i);
                AudioStateEvent audioStateEvent = new AudioStateEvent(false);
                EventBus.getDefault().post(audioStateEvent);
                finish();
                return;
            }
            Intent i = new Intent(this, serviceClass);
            i.setAction("com.teltetix.ezdisplay.service.startmirror");
            i.putExtra("actions.service.result.code.key", resultCode);
            i.putExtra("actions.service.result.intent.key", resultData);
            startService(i);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the capture request, so the type is in place when the result arrives; a
        // missing extra gives 0, which selects ScreenCastService.
        projectionType = getIntent().getIntExtra("com.teltetix.projection_type", 0);
        requestScreenCapture();
    }
}
