/*
 * Two entry points act on the ApiManager of the DeviceManager singleton, but only when no
 * mirroring is under way. Both return early if the current state is H264_STREAMING, the previous
 * state is H264_STREAMING or CAPTURE, or the streamer is active. Otherwise stopIdleStreaming
 * pauses mirror capture. startStandbyImage opens a standby image stream and connects to the
 * current device, and shows the image once authorization is granted.
 */
package app.util2;

import android.content.Context;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.ResourceStreams;

import device.DeviceManager;
import app.mitenor.media.ApiManager;

import java.io.InputStream;

public abstract class StreamingHelper {

  public static void stopIdleStreaming() {

    if (DeviceManager.getInstance().getApiManager().currentState() == ApiManager.ConnectionState.H264_STREAMING
        || DeviceManager.getInstance().getApiManager().previousState() == ApiManager.ConnectionState.H264_STREAMING
        || DeviceManager.getInstance().getApiManager().previousState() == ApiManager.ConnectionState.CAPTURE
        || DeviceManager.getInstance().getApiManager().isStreamerActive()) {
      return;
    } else {
      try {
        // Exceptions from pausing are printed and swallowed, so callers are not told whether
        // capture paused.
        DeviceManager.getInstance().getApiManager().pauseMirrorCapture();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  public static void startStandbyImage(final Context context) {

    if (DeviceManager.getInstance().getApiManager().currentState() == ApiManager.ConnectionState.H264_STREAMING
        || DeviceManager.getInstance().getApiManager().previousState() == ApiManager.ConnectionState.H264_STREAMING
        || DeviceManager.getInstance().getApiManager().previousState() == ApiManager.ConnectionState.CAPTURE
        || DeviceManager.getInstance().getApiManager().isStreamerActive()) {
      return;
    } else {

      final DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
      // The stream is opened before connecting and captured by the listener, so it is used only if
      // authorization is granted. Its lookup key ends with the device name, so a null current
      // device throws NullPointerException here.
      final InputStream standbyImage = ResourceStreams.openStandByImage(context,
          R.raw.mitenor_startstreaming,
          "adverImage",
          "com.teltetix.remote.WifiDisplayFragment.standByImageResID_"
              + deviceInfo.getName());


      AuthorizationApi.AuthorizationListener twcAuthorizationListener = new AuthorizationApi.AuthorizationListener() {
        @Override
        public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
          // On denial the listener only reports through showRequestDenied, and the opened stream
          // is not used.
          DeviceManager.getInstance().getApiManager().showRequestDenied();
        }

        @Override
        public void authorizationIsGranted(AuthorizationApi api, int sessionID, int location) {

          showStandbyImage();

        }

        private void showStandbyImage() {
          // Receivers that support image-to-H264 get the image through showImage. Others receive
          // the raw stream through sendDisplayStream with 0 as the second argument.
          if (deviceInfo.supportImageToH264()) {
            DeviceManager.getInstance().getApiManager().showImage(standbyImage, deviceInfo);
          } else {
            DeviceManager.getInstance().getApiManager().sendDisplayStream(standbyImage, 0);
          }
        }
      };
      DeviceManager.getInstance().getApiManager().connect(deviceInfo, twcAuthorizationListener);

    }

  }

}
