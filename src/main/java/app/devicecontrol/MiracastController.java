/*
 * Controls Pigeon devices, optionally through a host-control gateway. connect captures the
 * activity as the host listener, then starts the schema fetches and the host session. For devices
 * with air control, the session opens a HostControlGateway and registers both this controller and
 * a full-screen listener. Success is then reported only when the gateway calls onServiceReady.
 * Otherwise success is reported at once, and the service set is a fixed default. Stream-request
 * answers and disconnects are forwarded to the activity listener, and release closes the gateway.
 */
package app.devicecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.MiracastFragment;

import account.MiteNorUrls;
import account.AppState;
import account.HostControlGateway;
import account.SchemaUpdateUtils;

import app.config.FeatureFlags;

import device.DeviceManager;

import hostrequest.HostRequestCallback;

import app.service.ServiceBitmask;
import app.util.DeviceUtils;
import app.util.LogUtil;

import http.HttpResponseDumper;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

public class MiracastController extends DeviceController implements HostControlGateway.GatewayListener {
  /**
   * Set only on the air-control path and cleared by release. isSessionActive, isHostMode and
   * getServices all depend on whether it exists.
   */
  private HostControlGateway gateway;
  /**
   * Created only by showWaitingDialog. onRequestStreamAnswered null-checks it, but cancelWaiting
   * does not.
   */
  private AlertDialog dialog;
  /**
   * Taken from the activity in connect and cleared in release; every forwarding callback skips it
   * when null.
   */
  private HostControlGateway.GatewayListener hostListener;

  public MiracastController(Activity activity) {
    super(activity);
  }

  private void startHostSession(final Context context, DeviceInfo deviceInfo) {
    if (ServiceBitmask.supportsAirControl(deviceInfo)) {
      // Both listeners are attached before the request is started at the end of this branch, so
      // callbacks from that request have receivers.
      gateway = HostControlGateway.connect(deviceInfo, context);
      gateway.addListener(this);
      // Handles full-screen stream requests. An incoming ask shows the host request dialog through
      // DeviceManager. Allow sends "allow", dismisses the dialog, clears the callback and enters
      // full screen. Deny does the same except entering full screen. Cancel does nothing and
      // leaves the callback set.
      gateway.setFullScreenListener(new HostControlGateway.GatewayListener() {

        @Override
        public void onDisconnect2(int i, String s) {

        }

        @Override
        public void onRequestStreamAnswered(String answer) {
          DeviceManager.AnswerListener answerListener = DeviceManager.getInstance().getAnswerListener();
          if (answerListener != null) {
            answerListener.onAnswer(answer);
          }
        }

        @Override
        public void onServiceReady() {

        }

        @Override
        public void onAskRequestStream(String hostname, String guestName, final HostControlGateway.RequestAnswerSender answerSender) {
          Bundle bundle = new Bundle();
          bundle.putString("com.teltetix.iezvu.widget.HostRequestDialog.hostname", hostname);
          // The guest name is stored under the dialog's ".ip" key.
          bundle.putString("com.teltetix.iezvu.widget.HostRequestDialog.ip", guestName);
          bundle.putBoolean("com.teltetix.iezvu.widget.HostRequestDialog.requestfullscreen", true);
          DeviceManager.getInstance().setHostRequestCallback(new HostRequestCallback() {
            @Override
            public void onAllow() {
              answerSender.sendAnswerRequestStream("allow");
              DeviceManager.getInstance().dismissHostRequest(context);
              DeviceManager.getInstance().setHostRequestCallback(null);

              DeviceManager.getInstance().enterFullScreen();
            }

            @Override
            public void onDeny() {
              answerSender.sendAnswerRequestStream("deny");
              DeviceManager.getInstance().dismissHostRequest(context);
              DeviceManager.getInstance().setHostRequestCallback(null);
            }

            @Override
            public void onCancel() {

            }
          });
          // The context is cast to Activity; connect passes its activity here, so the cast holds
          // on that path.
          DeviceManager.getInstance().showHostRequest((Activity) context, bundle);

        }
      });
      gateway.startRequestStreamAndDeviceDescription();
    } else {
      // Without air control there is no gateway to wait for: any existing host session is
      // refreshed (reset first only in host mode), and success is reported straight away, before
      // the host listener hears onServiceReady.
      if (DeviceManager.getInstance().getHostSession() != null) {
        if(isHostMode()) {
          DeviceManager.getInstance().getHostSession().resetHost();
        }
        DeviceManager.getInstance().getHostSession().refresh();
      }
      notifySuccess();
      if (hostListener != null) {
        hostListener.onServiceReady();
      }
    }
  }

  /**
   * Uploads the JSON entity on AsyncTask's thread pool to the given host as "appInfo.json" via
   * "cgi-bin/upload.cgi" and logs the response. An IOException is only printed, and completion
   * does nothing.
   */
  private void uploadAppInfo(final StringEntity entity, String host) {
    new AsyncTask() {
      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Void doInBackground(Object[] params) {
        // The cast succeeds because a String[] passed to the Object varargs of executeOnExecutor
        // arrives as that same array.
        return uploadInBackground((String[]) params);
      }

      protected Void uploadInBackground(String... strings) {
        String url = strings[0];
        try {
          InputStream is = entity.getContent();
          String response = HttpResponseDumper.upload(is, "appInfo.json", url, "cgi-bin/upload.cgi");
          LogUtil.logVerbose("dumpHttpResponse", "Response: " + response);
        } catch (IOException e) {
          e.printStackTrace();
        }
        return null;
      }

      protected void onUploadComplete(Void result) {
      }

      @Override
      protected void onPostExecute(Object o) {
        onUploadComplete((Void) o);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{host});
  }

  @Override
  public String getTypeParam(DeviceInfo deviceInfo) {
    return MiteNorUrls.getTypeParam(deviceInfo, FeatureFlags.getAppVariant());
  }

  @Override
  public String getDeviceKey(DeviceInfo deviceInfo) {
    return deviceInfo.getClass().toString();
  }

  @Override
  public HashMap getServices(DeviceInfo deviceInfo) {
    // Without air control, a new default map is built on each call. With air control it returns
    // the gateway's service properties, or null before the gateway exists or before it has them,
    // so callers must handle null.
    if (!ServiceBitmask.supportsAirControl(deviceInfo)) {
      return getDefaultServices();
    } else {
      return (gateway == null || gateway.getServiceProperties() == null) ? null : gateway.getServiceProperties();
    }
  }

  @Override
  public void onDisconnect2(int status, String type) {
    if(hostListener != null)
      hostListener.onDisconnect2(status, type);
  }

  @Override
  public void connect(Activity activity, DeviceInfo deviceInfo) {
    // The host listener is captured first so that callbacks from the host session started last can
    // reach it. On the non-air-control path, startHostSession reports success synchronously.
    if(activity instanceof HostControlGateway.GatewayListener) {
      hostListener = (HostControlGateway.GatewayListener) activity;
    }

    SchemaUpdateUtils.loadMiracastIfConnected(activity, deviceInfo, getTypeParam(deviceInfo));
    SchemaUpdateUtils.fetchMacAndSendInfo(activity, activity, deviceInfo, getTypeParam(deviceInfo));
    startPrimary(activity, deviceInfo);
    startSecondary(activity, deviceInfo);
    startHostSession(activity, deviceInfo);
  }

  @Override
  public void release() {
    // The gateway is released and dropped, so isSessionActive turns false and getServices returns
    // null for air-control devices.
    if(gateway != null) {
      gateway.release();
      gateway = null;
    }
    hostListener = null;
    super.release();
  }

  @Override
  public void onRequestStreamAnswered(String answer) {
    // "allow" dismisses the waiting dialog and disables AppState; "deny" only dismisses it; "wait"
    // shows it. Other strings are only forwarded, and a null answer throws at compareTo.
    if (answer.compareTo("allow") == 0) {
      if (dialog != null) {
        dialog.dismiss();
      }
      AppState.setEnabled(false);
    } else if (answer.compareTo("deny") == 0) {
      if (dialog != null) {
        dialog.dismiss();
      }
    } else if (answer.compareTo("wait") == 0) {
      if (dialog != null) {
        dialog.show();
      }
    }

    if(hostListener != null) {
      hostListener.onRequestStreamAnswered(answer);
    }
  }

  @Override
  public boolean isSessionActive() {
    // True as soon as the gateway exists, even before its service is ready.
    return gateway != null;
  }

  @Override
  public void onServiceReady() {
    // What the device runs (host control or not) is the app's label, which the passcode reads.
    AppState.setLabel(gateway.getRole());
    // The gateway calls this, so gateway is non-null here. The host session is refreshed before
    // the listeners hear of readiness.
    if (DeviceManager.getInstance().getHostSession() != null) {
      if(isHostMode()) {
        DeviceManager.getInstance().getHostSession().resetHost();
      }
      DeviceManager.getInstance().getHostSession().refresh();
    }

    if(hostListener != null) {
      hostListener.onServiceReady();
    }
    notifySuccess();
  }

  @Override
  public void onAskRequestStream(String hostname, String ip, HostControlGateway.RequestAnswerSender answerSender) {
    if(hostListener != null) {
      hostListener.onAskRequestStream(hostname, ip, answerSender);
    }
  }

  /**
   * Invoked by the waiting dialog's cancel button, so it assumes both the gateway and the dialog
   * exist.
   */
  public void cancelWaiting() {
    gateway.cancelRequestStream();
    dialog.dismiss();
  }

  /**
   * Builds a new map of twelve services on every call, so callers may change it freely.
   */
  public HashMap getDefaultServices() {
    MiracastServiceMap services = new MiracastServiceMap();
    services.addService(ServiceBitmask.Service2.SERVICE_PHOTO);
    services.addService(ServiceBitmask.Service2.SERVICE_CAMERA);
    services.addService(ServiceBitmask.Service2.SERVICE_MUSIC);
    services.addService(ServiceBitmask.Service2.SERVICE_VIDEO);
    services.addService(ServiceBitmask.Service2.SERVICE_COMMENT);
    services.addService(ServiceBitmask.Service2.SERVICE_UPDATE);
    services.addService(ServiceBitmask.Service2.SERVICE_EZCHANNEL);
    services.addService(ServiceBitmask.Service2.SERVICE_SHOPPING);
    services.addService(ServiceBitmask.Service2.SERVICE_APPS);
    services.addService(ServiceBitmask.Service2.SERVICE_SETTING);
    services.addService(ServiceBitmask.Service2.SERVICE_EZMIRROR);
    services.addService(ServiceBitmask.Service2.SERVICE_BOOKMARK);
    return services;
  }

  public boolean isHostMode() {
    // Host mode means a gateway exists and its role is exactly "host".
    return gateway != null && gateway.getRole().compareTo("host") == 0;
  }

  /**
   * The dialog is built but not shown; it appears only when a "wait" answer arrives in
   * onRequestStreamAnswered. Requires an open gateway.
   */
  public void showWaitingDialog(Context context) {
    // show dialog waiting for answer
    dialog = new AlertDialog.Builder(context).create();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setTitle(R.string.host_control_message_waiting);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        cancelWaiting();
      }
    });

    gateway.requestStream();
  }

  /**
   * Builds a schema_version 3 JSON of locale, build manufacturer and model, MAC address and HDCP
   * setting, then uploads it to the device's base URL. An empty HDCP setting is sent as "enable".
   * JSON and encoding errors are only printed, and nothing is uploaded.
   */
  public void sendDeviceInfo(Context context, DeviceInfo deviceInfo) {
    try {
      JSONObject info = new JSONObject();

      info.put("schema_version", 3);
      info.put("language", Locale.getDefault().toString());
      info.put("manufacturer", android.os.Build.MANUFACTURER);
      info.put("model", android.os.Build.MODEL);
      info.put("mac_address", DeviceUtils.getMacAddress(context));
      MiracastFragment fragment = new MiracastFragment();
      String hdcp = fragment.getHdcpSetting(context);
      info.put("hdcp", hdcp.isEmpty() ? "enable" : hdcp);

      try {
        StringEntity entity = new StringEntity(info.toString());
        String host = MiteNorUrls.getDeviceBaseUrl(deviceInfo);
        uploadAppInfo(entity, host);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same mapping as the demo map: each Service2 maps to its key string.
   */
  private class MiracastServiceMap extends HashMap {
    public void addService(ServiceBitmask.Service2 service2) {
      put(service2, service2.getKey());
    }
  }
}
