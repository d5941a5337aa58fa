/*
 * Hosts an RxController that renders into the WebView and TextureView of its inflated layout, and
 * passes the controller's connect and disconnect events on to an optional ConnectionListener. Each
 * onResume starts an upgrade check, and the checker's flags are then turned into a controller
 * state through applyState, whether the check succeeds or fails. While the fragment is resumed it
 * installs its own default uncaught-exception handler, which stops the controller before handing
 * the crash to the handler it replaced. onPause detaches the check's callback, stops the
 * controller on a worker thread and puts the previous handler back.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.teltetix.androidrx.app.RxController;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.config.DisplayConfig;
import com.teltetix.util.Utils;

import java.net.URLEncoder;

public class AndroidRxFragment extends Fragment {

    private UpgradeChecker upgradeChecker;
    private ConnectionListener listener;
    private RxController rxController;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Replaces the process-wide default handler while resumed. It stops the controller first, so a
     * crash does not leave it running, then logs and delegates to the handler saved in onResume.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if(rxController != null) {
                rxController.stop();
            }
            Log.e("AndroidRxFragment", "Uncaught exception is: ", ex);
            // The saved handler is restored before delegating, so the process is left with the
            // handler it had before this fragment was resumed.
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.android_rx_window, container, false);

        // The controller is built from views of the layout just inflated, with an id read through
        // Utils under the schema key, so it exists only once onCreateView has run.
        rxController = new RxController(
                getActivity(),
                Utils.getUuid(getActivity(), "com.teltetix.iezvu.schema.schema_uuid"),
                (ViewGroup) view,
                (WebView) view.findViewById(R.id.fullscreen_content),
                (TextureView) view.findViewById(R.id.textureView),
                null,
                1);
        rxController.setListener(new RxController.Listener() {
            @Override
            public void onConnected() {
                if (listener != null) {
                    listener.onConnected();
                }
            }

            @Override
            public void onDisconnected() {
                if (listener != null) {
                    listener.onDisconnected();
                }
            }

            @Override
            public void onPortChanged(int port) {

            }
        });
        rxController.setDisplayConfig(DisplayConfig.getInstance());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The previous handler has to be saved before it is replaced, because both onPause and the
        // crash handler hand control back to it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        checkForUpgrade();
    }

    @Override
    public void onPause() {
        // The callback is cleared so that a check finishing after pause does not call applyState
        // on a paused fragment. upgradeChecker is created in onResume, so it is set by the time
        // onPause runs.
        upgradeChecker.setCallback(null);

        super.onPause();

        // stop runs on a new thread rather than on the calling thread, and this method returns
        // without waiting for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(rxController != null) {
                    rxController.stop();
                }
            }
        }).start();
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    private void checkForUpgrade() {
        // The query carries the URL-encoded device manufacturer and model and a time token, on the
        // debug or release server base that getServerUrl picks.
        String url = getServerUrl() + "/upgrade/ezscreen/ezscreen.php?";

        url += "&dev=" + URLEncoder.encode(Build.MANUFACTURER) + "&mod=" + URLEncoder.encode(Build.MODEL);

        url += "&tt=" + Utils.getTimeToken(getActivity().getApplicationContext());

        upgradeChecker = new UpgradeChecker(getActivity().getApplicationContext(), "com.teltetix.ezcastrx.prference_name",
                "com.teltetix.ezcastrx.ads_image_key", url);
        upgradeChecker.setCallback(new UpgradeChecker.Callback(){
            @Override
            public void onSuccess(String result) {
                // Success and failure both apply whatever flags the checker holds afterwards, so
                // the controller gets a state on every check.
                applyState(upgradeChecker.isUiMode(), upgradeChecker.isSearching(), upgradeChecker.isBackground());
            }

            @Override
            public void onFailure() {
                applyState(upgradeChecker.isUiMode(), upgradeChecker.isSearching(), upgradeChecker.isBackground());
            }
        });
        upgradeChecker.check();
    }
    private String getServerUrl() {
        return isDebugMode() ? "http://test.service.example" : "https://www.service.example";
    }

    /**
     * UI mode passes state 3 to the controller and any other mode passes 1. The searching and
     * background flags are handed on unchanged.
     */
    protected void applyState(boolean isUI, boolean isSearching, boolean isBackground) {
        if (isUI) {
            rxController.setState(3, isSearching, isBackground);
        } else {
            rxController.setState(1, isSearching, isBackground);
        }
    }

    /**
     * Reads the debug flag from the "MiteNorSettings" preferences; it is false when the key is
     * unset.
     */
    private boolean isDebugMode() {
        return getActivity().getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getBoolean("mitenor_debug_mode", false);
    }

    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }
}
