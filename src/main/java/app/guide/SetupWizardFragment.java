/*
 * Runs a step-by-step Wi-Fi setup guide for a device by switching between six step panels so that
 * one step shows at a time. onCreateView inflates the layout, and initViews wires the buttons, an
 * on-screen control pad, a text field that forwards keystrokes, and a WebView opened on the
 * device's web settings page. The presenter given through setPresenter supplies the device, its
 * service map and the navigation actions. Remote-control commands go to the session that
 * getController returns. Button taps and the presenter's ScanCallback results move the user
 * between the guide, settings pad, Wi-Fi status check, same-network check and network-unavailable
 * panels.
 */
package app.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.teltetix.mitenor.R;

import com.teltetix.iezvu.MiteNorSession;

import account.MiteNorUrls;

import analytics.GaTracker;

import app.service.ServiceBitmask;

import app.util.LogUtil;

import device.DeviceManager;

import java.util.HashMap;

public class SetupWizardFragment extends Fragment implements SetupWizard.ScanCallback, View.OnTouchListener, TextWatcher, TextView.OnEditorActionListener {
    private EditText editText;
    /**
     * Set only by showKeyboard once focus is granted and cleared by hideKeyboard; toggleKeyboard
     * reads it to choose which one to call, so it reflects this fragment's own calls only.
     */
    private boolean keyboardShown = false;
    private WebView webView;
    /**
     * Must be supplied through setPresenter before the view is created, because initViews reads
     * the device and its service map from it straight away.
     */
    private SetupWizard presenter;
    /**
     * Both flags are derived once in initViews from the keys of the device's service map and are
     * only ever set to true.
     */
    private boolean hotspotAvailable, airSetupAvailable;
    /**
     * Six step panels, each shown alone by one of the show methods, plus the two hotspot entries,
     * which are made visible only when the device offers that service.
     */
    private View checkWifiStatus, checkSameNetwork,
            airSetupGuide, setupGuide, settingPad, hotspotLayout,
            networkUnavailable, personalHotspotText;
    private ImageView controlPadImage;

    private void initViews(View view) {
        airSetupGuide = view.findViewById(R.id.layout_guide_airsetup);
        setupGuide = view.findViewById(R.id.layout_guide_setup);
        settingPad = view.findViewById(R.id.layout_setting_pad);
        checkWifiStatus = view.findViewById(R.id.layout_check_wifi_status);
        checkSameNetwork = view.findViewById(R.id.layout_check_same_network);
        networkUnavailable = view.findViewById(R.id.layout_network_unavilable);
        hotspotLayout = view.findViewById(R.id.layout_hotspot);
        personalHotspotText = view.findViewById(R.id.tv_use_personal_hotspot);

        editText = view.findViewById(R.id.editText);
        // Seeding the field with filler text gives a backspace something to remove, which is how
        // onTextChanged can tell a delete apart from a typed character.
        editText.append("dummy");
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);

        // Both guides' skip links lead to the network-unavailable panel and differ only in the
        // analytics label they send.
        view.findViewById(R.id.tv_airsetup_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "skip", "airsetup");
                showNetworkUnavailable();
            }
        });
        view.findViewById(R.id.tv_setup_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "skip", "no airsetup");
                showNetworkUnavailable();
            }
        });
        view.findViewById(R.id.iv_usehotspot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "hotspot", "airsetup");
                // Choosing the hotspot route leaves this guide through the presenter's cancel path
                // instead of changing panels here.
                presenter.onCancel();
            }
        });
        view.findViewById(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "set wifi", "airsetup");
                showCheckWifiStatus();
            }
        });
        view.findViewById(R.id.iv_wifi_connnected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "wifi status", "connected");
                // The connected and same-network confirm buttons both ask the presenter to check
                // the device connection; onRetry, onConnectSuccess and onConnectFailed below are
                // the callbacks that switch panels.
                presenter.confirmDeviceConnection();
            }
        });

        view.findViewById(R.id.iv_wifi_disconnnected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "wifi status", "disconnected");
                if (presenter.getDevice() == null) {
                    //no device information, start over the scanning process
                    presenter.restartQrScan();
                } else {
                    // With a known device the user is sent back to whichever guide matches the
                    // device's services, to try again.
                    showGuide();
                }

            }
        });

        view.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "user failed", "different network");
                presenter.confirmDeviceConnection();
            }
        });
        view.findViewById(R.id.iv_back_to_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "set wifi", "without wifi");
                showGuide();
            }
        });

        view.findViewById(R.id.iv_use_without_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "skip", "without wifi");
                // Finishes setup without Wi-Fi, skipping the remaining panels.
                presenter.onSetupFinished();
            }
        });

        view.findViewById(R.id.iv_setup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "set wifi", "no airsetup");
                if (getController() != null) {
                    // Puts the device into settings mode before the control pad appears; the pad's
                    // next button calls exitSettings to leave it.
                    getController().enterSettings();
                }
                showSettingPad();
            }
        });
        view.findViewById(R.id.tv_use_personal_hotspot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent("guide", "hotspot", "no airsetup");
                presenter.onCancel();
            }
        });
        setupControlPad(view);
        webView = view.findViewById(R.id.web_view);
        setupWebView(webView);
        // The settings page URL is built from the presenter's current device.
        webView.loadUrl(MiteNorUrls.getWebSettingUrl(presenter.getDevice()));
        // Only the presence of a service key matters. A null map leaves both flags false, so the
        // plain setup guide shows and the hotspot entries keep their layout visibility.
        HashMap bitmaps = presenter.getController().getServices(presenter.getDevice());
        if (bitmaps != null && bitmaps.containsKey(ServiceBitmask.Service2.SERVICE_WIFIAP)) {
            hotspotAvailable = true;
        }
        if (bitmaps != null && bitmaps.containsKey(ServiceBitmask.Service2.SERVICE_AIR_SETUP)) {
            airSetupAvailable = true;
        }

        if (hotspotAvailable) {
            hotspotLayout.setVisibility(View.VISIBLE);
            personalHotspotText.setVisibility(View.VISIBLE);
        }
        // The wizard always starts on a guide panel, chosen by airSetupAvailable.
        showGuide();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportMultipleWindows(false);
        ws.setDomStorageEnabled(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

    }

    /**
     * Like every panel switch, this sets all six panels explicitly. INVISIBLE rather than GONE
     * keeps each hidden panel's space in the layout.
     */
    private void showCheckWifiStatus() {
        airSetupGuide.setVisibility(View.INVISIBLE);
        setupGuide.setVisibility(View.INVISIBLE);
        checkWifiStatus.setVisibility(View.VISIBLE);
        checkSameNetwork.setVisibility(View.INVISIBLE);
        networkUnavailable.setVisibility(View.INVISIBLE);
        settingPad.setVisibility(View.INVISIBLE);
    }

    private void showCheckSameNetwork() {
        airSetupGuide.setVisibility(View.INVISIBLE);
        setupGuide.setVisibility(View.INVISIBLE);
        checkWifiStatus.setVisibility(View.INVISIBLE);
        checkSameNetwork.setVisibility(View.VISIBLE);
        networkUnavailable.setVisibility(View.INVISIBLE);
        settingPad.setVisibility(View.INVISIBLE);
    }

    /**
     * The only panel switch with a branch: it shows the air-setup guide when that service exists
     * and the plain setup guide otherwise, then hides the other four panels.
     */
    private void showGuide() {
        if (airSetupAvailable) {
            airSetupGuide.setVisibility(View.VISIBLE);
            setupGuide.setVisibility(View.INVISIBLE);
        } else {
            airSetupGuide.setVisibility(View.INVISIBLE);
            setupGuide.setVisibility(View.VISIBLE);
        }
        checkWifiStatus.setVisibility(View.INVISIBLE);
        checkSameNetwork.setVisibility(View.INVISIBLE);
        networkUnavailable.setVisibility(View.INVISIBLE);
        settingPad.setVisibility(View.INVISIBLE);
    }

    private void showKeyboard() {
        // Returns quietly when the fragment is detached. keyboardShown is set only if the field
        // actually takes focus, so a refused focus request leaves the next toggle trying to show
        // the keyboard again.
        if (getActivity() == null) {
            return;
        }
        if (editText != null) {
            if (editText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                keyboardShown = true;
            }
        }
    }

    private void showNetworkUnavailable() {
        airSetupGuide.setVisibility(View.INVISIBLE);
        setupGuide.setVisibility(View.INVISIBLE);
        checkWifiStatus.setVisibility(View.INVISIBLE);
        checkSameNetwork.setVisibility(View.INVISIBLE);
        networkUnavailable.setVisibility(View.VISIBLE);
        settingPad.setVisibility(View.INVISIBLE);
    }

    private void showSettingPad() {
        airSetupGuide.setVisibility(View.INVISIBLE);
        setupGuide.setVisibility(View.INVISIBLE);
        checkWifiStatus.setVisibility(View.INVISIBLE);
        checkSameNetwork.setVisibility(View.INVISIBLE);
        networkUnavailable.setVisibility(View.INVISIBLE);
        settingPad.setVisibility(View.VISIBLE);
    }

    /**
     * Driven by the control pad's keyboard button; the choice rests on keyboardShown, not on
     * querying the input method.
     */
    private void toggleKeyboard() {
        if (keyboardShown) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews runs on every view creation, so the listeners, the WebView load and the
        // service check are all redone when the view is recreated.
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }

    private int getLayoutId() {
        return R.layout.layout_guide_setup_wifi;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Treats both the keyboard's Done action and a hardware Enter key as the end of input.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {//is done button pressed
            LogUtil.logVerbose("SetupWizard", "Done");
            hideKeyboard();
            // Returning false in both branches leaves the editor's default action handling in
            // place as well.
            return false;
        }
        return false;
    }

    private void hideKeyboard() {
        // Focus is cleared before the input method is hidden, so the field stops receiving keys;
        // the window token comes from the field itself.
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        keyboardShown = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The field is only a relay: each edit becomes one key code for the device session, and
        // the text itself is never read as a whole.
        LogUtil.logVerbose("SetupWizard", "onTextChanged: start=" + start + ", before=" + before + ", count=" + count);
        // A single-character delete reports before=1. For example, a backspace on "dummy" removes
        // the final y, so the field is refilled and the device receives key -1.
        if (before == 1) {//The old character is deleted
            LogUtil.logVerbose("SetupWizard", "Delete");
            // This append fires the watcher again with before=0 and count=5, which matches neither
            // branch, so no extra key is sent.
            editText.append("dummy");
            if (getController() != null) {
                getController().sendKey(-1);
            }
        } else if (count == 1) {  //A new character is typed
            LogUtil.logVerbose("SetupWizard", "char = " + s.charAt(start));
            if (getController() != null) {
                getController().sendKey((int) s.charAt(start));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Each direction button and OK get two listeners: the touch listener swaps the pad image, and
     * the click listener sends the command.
     */
    private void setupControlPad(View view) {
        controlPadImage = view.findViewById(R.id.iv_control_pad);
        view.findViewById(R.id.btn_up).setOnTouchListener(this);
        view.findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getController() != null) {
                    getController().sendUp();
                }
            }
        });
        view.findViewById(R.id.btn_down).setOnTouchListener(this);
        view.findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getController() != null) {
                    getController().sendDown();
                }
            }
        });
        view.findViewById(R.id.btn_left).setOnTouchListener(this);
        view.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getController() != null) {
                    getController().sendLeft();
                }
            }
        });
        view.findViewById(R.id.btn_right).setOnTouchListener(this);
        view.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getController() != null) {
                    getController().sendRight();
                }
            }
        });
        view.findViewById(R.id.btn_ok).setOnTouchListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getController() != null) {
                    getController().sendOk();
                }
            }
        });

        // Leaves the device's settings mode entered by the setup-ok button, then moves on to the
        // Wi-Fi status check.
        view.findViewById(R.id.iv_controlpad_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getController() != null) {
                    getController().exitSettings();
                }
                showCheckWifiStatus();
            }
        });
        view.findViewById(R.id.iv_pad_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getController() != null) {
                    getController().sendBack();
                }
            }
        });
        view.findViewById(R.id.iv_pad_keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleKeyboard();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Pressing a pad button shows that button's highlighted pad image; releasing or cancelling
        // restores the plain background. Returning false lets the same touch still reach the click
        // listener, so the command is sent.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int id = view.getId();
            if (id == R.id.btn_up) {
                controlPadImage.setImageResource(R.drawable.ic_control_up);
            } else if (id == R.id.btn_down) {
                controlPadImage.setImageResource(R.drawable.ic_control_down);
            } else if (id == R.id.btn_left) {
                controlPadImage.setImageResource(R.drawable.ic_control_left);
            } else if (id == R.id.btn_right) {
                controlPadImage.setImageResource(R.drawable.ic_control_right);
            } else if (id == R.id.btn_ok) {
                controlPadImage.setImageResource(R.drawable.ic_control_ok);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            controlPadImage.setImageResource(R.drawable.ic_control_bg);
        }
        return false;
    }

    @Override
    public void onRetry() {
        showCheckWifiStatus();
    }

    @Override
    public void onConnectSuccess() {
        showNetworkUnavailable();
    }

    @Override
    public void onConnectFailed() {
        showCheckSameNetwork();
    }

    public void setPresenter(SetupWizard presenter) {
        // Must be called before the fragment's view is created, since initViews dereferences the
        // presenter.
        this.presenter = presenter;
    }

    /**
     * Resolved on every call through ApiManager, so it follows whichever device DeviceManager holds
     * now. It is null for a device that is not one of the app's own; every caller here guards
     * against a null session.
     */
    public MiteNorSession getController() {
        return DeviceManager.getInstance().getApiManager().getEzDisplayApi();
    }
}
