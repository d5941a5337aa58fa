/*
 * Runs a multi-step device setup flow inside an activity, showing one fragment per phase in a
 * single container and remembering the current phase, the found device, its address and the device
 * controller. restoreState or startEzChannelSetup makes the container visible and marks the wizard
 * active. The fragments then call the public methods here, which set the phase and push the
 * matching fragment onto the back stack. Device searches go through GetDeviceInfoHelper with a
 * 3000 ms timeout and a filter, behind a non-cancelable progress dialog that each callback
 * dismisses. Results reach the host through SetupListener and reach the current fragment through
 * ScanCallback, and resetSetup empties the back stack and ends the flow.
 */
package app.guide;

import app.wifi.WifiUtils;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import account.HostControlGateway;
import account.NetworkUtils;
import analytics.GaTracker;
import app.devicecontrol.DeviceController;
import app.service.ServiceBitmask;
import app.util.LogUtil;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;
import com.google.gson.Gson;
import ota.OtaConfig;
import device.DeviceSupportChecker;
import model.DeviceInfo2;
import app.config.FeatureFlags;

/**
 * The setup fragments receive this object as their presenter or listener, and it handles back
 * presses for them; the activity layout must contain the view whose id containerId returns.
 */
public class SetupWizard implements BackPressHandler {

    /**
     * Used for the fragment manager, for finding the container view and for building search
     * helpers; when it is null, isActivityFinishing reports true and no fragment is shown.
     */
    private AppCompatActivity activity;
    private final FragmentManager fragmentManager;
    /**
     * The constructor makes it non-cancelable, so the user cannot close it; every search and
     * connectivity callback dismisses it on both its success and failure branches.
     */
    private final ProgressDialog progressDialog;
    private Intent resultIntent;
    private DeviceController deviceController;
    private boolean setupComplete;
    private SetupListener listener;
    private FrameLayout overlayView;
    /**
     * Holds the address from a QR scan or from connectToDevice, or the found device's name after
     * connectFromStoredAddress; retryConnection and retryLastConnection search for it again.
     */
    private String deviceAddress;
    /**
     * Set by onDeviceFound and cleared by resetForRetry and resetPending; confirmDeviceConnection
     * searches again while it is null.
     */
    private DeviceInfo device;
    /**
     * Parsed from the scan result intent, and its type string picks the device type that comes
     * next.
     */
    private DeviceInfo2 qrScanResult;

    /**
     * updatePhaseFragment has no case for PHASE_ADD_DEVICE, so the add-device screen is shown only
     * by calling showAddDeviceFragment directly.
     */
    private SetupPhase phase = SetupPhase.PHASE_ADD_DEVICE;
    /**
     * Set by resetForRetry and resetPending, and consumed by the next onControllerReady, which
     * then confirms the connection instead of running the usual OTA and connectivity flow.
     */
    private boolean retryPending;

    /**
     * Accepts a discovered device only if all of these hold: it is not the excluded model, its
     * family and vendor match the configuration, and either service bit 0x200000 is set or
     * DeviceSupportChecker supports it.
     */
    private GetDeviceInfoHelper.DeviceFilter deviceFilter = new GetDeviceInfoHelper.DeviceFilter() {
        @Override
        public boolean matches(DeviceInfo deviceInfo) {
            if(isExcludedModel(deviceInfo)) {
                return false;
            }
            String family = deviceInfo.getParameter("family");
            String vendor = deviceInfo.getVendor();
            // A device that reports no family passes only in a Mitenor product build; one that
            // reports a family must equal the configured family exactly, because compareTo is
            // case-sensitive.
            if(family == null && !FeatureFlags.isMitenorProduct()){
                return false;
            }
            else if(family != null && family.compareTo(FeatureFlags.getFamily()) != 0){
                return false;
            }

            // A configured vendor must match case-insensitively. With no configured vendor and the
            // filter on, only "mitenor" is accepted. With no vendor and the filter off, any vendor
            // passes.
            if(!FeatureFlags.getVendor().isEmpty()){
                if(vendor.compareToIgnoreCase(FeatureFlags.getVendor()) != 0){
                    return false;
                }
            }
            else if(FeatureFlags.isMitenorProduct() && vendor.compareToIgnoreCase("mitenor") != 0){
                return false;
            }

            // Example: a bitmask of 0x200001 passes here at once, while 0x000001 passes only if
            // DeviceSupportChecker accepts the device.
            int serviceBits = ServiceBitmask.getServiceBitmask(deviceInfo);
            if((serviceBits & 0x200000) == 0x200000){
                return true;
            }
            if(DeviceSupportChecker.isSupported(deviceInfo)) {
                return true;
            }
            return false;
        }
    };

    /**
     * Set by startEzChannelSetup and restoreState and cleared by resetSetup; onBackPressed returns
     * it when the current fragment does not handle back.
     */
    private boolean wizardActive = false;

    /**
     * Every value except PHASE_ADD_DEVICE maps to exactly one fragment in updatePhaseFragment.
     */
    public enum SetupPhase {
        PHASE_ADD_DEVICE,
        PHASE_SCAN_QRCODE,
        PHASE_NO_VALID_SSID,
        PHASE_MAGIC_ETHER,
        PHASE_DEVICE_CONNECTED,
        PHASE_DIRECT_CONNECT,
        PHASE_PROJECTOR_GUIDE,
        PHASE_SETUP_EZCHANNEL,
        PHASE_COMPLETE
    }

    /**
     * onDeviceTypeSelected maps each value to its next step.
     */
    public enum DeviceType {
        DEVICE_TYPE_WIFI,
        DEVICE_TYPE_WIRE,
        DEVICE_TYPE_MAGIC,
        DEVICE_TYPE_PROJECTOR
    }

    /**
     * Lets the host react to a reset, a chosen device, a wired device type and a cancel.
     */
    public interface SetupListener {
        void onSetupReset();
        void onDeviceSelected(DeviceInfo deviceInfo);
        void onDeviceTypeChosen(DeviceType deviceType);
        void onCancelled();
    }

    /**
     * Needs an AppCompatActivity for its support fragment manager; the dialog is created once here
     * and reused for every search.
     */
    public SetupWizard(AppCompatActivity activity) {
        this.activity = activity;
        fragmentManager = activity.getSupportFragmentManager();
        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Material_Dialog);
        progressDialog.setCancelable(false);
    }

    /**
     * The same id serves as the fragment container and as the overlay view that is shown and
     * hidden.
     */
    private int containerId() {
        return R.id.guide_gragment;
    }

    /**
     * Used only for the magic-ether step; it has the same effect as assigning phase and then
     * calling updatePhaseFragment.
     */
    private void setPhase(SetupPhase phase){
        this.phase = phase;
        updatePhaseFragment(phase);
    }

    private void hideOverlay() {
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Only AirPlay devices whose rmodel parameter is exactly "EZAir1,1" are excluded;
     * contentEquals is case-sensitive, and a missing rmodel never excludes a device.
     */
    private boolean isExcludedModel(DeviceInfo deviceInfo) {
        if(deviceInfo instanceof AirPlayDeviceInfo) {
            String model = deviceInfo.getParameter("rmodel");
            if(model != null && model.contentEquals("EZAir1,1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing activity counts as finishing, so no fragment transaction starts against a dead or
     * absent host.
     */
    private boolean isActivityFinishing() {
        return activity != null ? activity.isFinishing() : true;
    }

    /**
     * replace removes the fragments now in the container before adding this one; the add-based
     * show methods stack their fragment on top. In both cases the entry goes on the back stack so
     * goBackPhase can pop it, and commit only schedules the change.
     */
    private void showCompleteFragment() {
        if (!isActivityFinishing()) {
            CompleteFragment completeFragment = new CompleteFragment();
            completeFragment.setPresenter(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(containerId(), completeFragment,
                    QrConnectFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    private void showDirectConnectFragment() {
        if (!isActivityFinishing()) {
            DirectConnectFragment directConnectFragment = new DirectConnectFragment();
            directConnectFragment.setPresenter(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId(), directConnectFragment,
                    AddDeviceFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    private void showEzChannelFragment() {
        if (!isActivityFinishing()) {
            EzChannelSetupFragment ezChannelSetupFragment = new EzChannelSetupFragment();
            ezChannelSetupFragment.setListener(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId(), ezChannelSetupFragment,
                    QrConnectFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    private void showOverlay() {
        if (overlayView != null) {
            if (overlayView.getVisibility() != View.VISIBLE) {
                overlayView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showMagicEtherFragment() {
        if (!isActivityFinishing()) {
            MagicEtherFragment magicEtherFragment = new MagicEtherFragment();
            magicEtherFragment.setPresenter(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId(), magicEtherFragment,
                    MagicEtherFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Uses replace, so after a pop the container may be empty instead of showing the fragment
     * underneath.
     */
    private void showNoValidSsidFragment() {
        if (!isActivityFinishing()) {
            GuideOptionFragment guideOptionFragment = new GuideOptionFragment();
            guideOptionFragment.setPresenter(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(containerId(), guideOptionFragment,
                    GuideOptionFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * setContentView runs after show because ProgressDialog builds its own layout when first
     * shown, and this call replaces that layout; the window background is made transparent so only
     * the custom layout appears.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dlg);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void showProjectorGuideFragment() {
        if (!isActivityFinishing()) {
            ProjectorGuideFragment projectorGuideFragment = new ProjectorGuideFragment();
            projectorGuideFragment.setPresenter(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId(), projectorGuideFragment,
                    ProjectorGuideFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    private void showScanQrFragment() {
        if (!isActivityFinishing()) {
            QrScanFragment qrScanFragment = new QrScanFragment();
            qrScanFragment.setListener(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId(), qrScanFragment,
                    QrScanFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    private void showDeviceConnectedFragment() {
        if (!isActivityFinishing()) {
            SetupWizardFragment setupWizardFragment = new SetupWizardFragment();
            setupWizardFragment.setPresenter(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId(), setupWizardFragment,
                    QrConnectFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * An unhandled phase such as PHASE_ADD_DEVICE is only logged, and the screen stays as it is.
     */
    private void updatePhaseFragment(SetupPhase phase) {
        LogUtil.logVerbose("SetupWizard", "updateFragment phase " + phase);
        switch (phase) {
            case PHASE_SCAN_QRCODE:
                showScanQrFragment();
                break;
            case PHASE_NO_VALID_SSID:
                showNoValidSsidFragment();
                break;
            case PHASE_MAGIC_ETHER:
                showMagicEtherFragment();
                break;
            case PHASE_DIRECT_CONNECT:
                showDirectConnectFragment();
                break;
            case PHASE_DEVICE_CONNECTED:
                showDeviceConnectedFragment();
                break;
            case PHASE_PROJECTOR_GUIDE:
                showProjectorGuideFragment();
                break;
            case PHASE_SETUP_EZCHANNEL:
                showEzChannelFragment();
                break;
            case PHASE_COMPLETE:
                showCompleteFragment();
                break;
        }
    }

    /**
     * After a pop, keeps phase in step with the fragment now on top; only the add-device and
     * guide-option screens reset it, other fragments leave it unchanged, and an empty container
     * resets the whole setup.
     */
    private void restorePhaseFromFragment() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof AddDeviceFragment) {
            phase = SetupPhase.PHASE_ADD_DEVICE;
        } else if (currentFragment instanceof GuideOptionFragment) {
            phase = SetupPhase.PHASE_NO_VALID_SSID;
        } else if (currentFragment == null) {
            resetSetup();
        }
    }

    /**
     * setupComplete is set only by startEzChannelSetup, so a flow started there resets when
     * finished, while one started by restoreState shows the completion screen first.
     */
    public void onSetupFinished() {
        if (isSetupComplete()) {
            resetSetup();
        } else {
            phase = SetupPhase.PHASE_COMPLETE;
            updatePhaseFragment(phase);
        }
    }

    /**
     * Resets before notifying the host, so the listener sees an emptied back stack and the wizard
     * already inactive.
     */
    public void onCancel() {
        resetSetup();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    public boolean isSetupComplete() {
        return setupComplete;
    }

    public boolean isWizardActive() {
        return wizardActive;
    }


    /**
     * A pending retry skips everything else. Otherwise it reports the OTA vendor, from the cached
     * config or from a fetch, then checks internet access: with access it stores the controller
     * and shows the connected screen, and without it goes to EZ channel setup, where the
     * controller is not stored.
     */
    public void onControllerReady(final DeviceController controller) {
        LogUtil.logVerbose("SetupWizard", " current phase " + phase + " controller " + controller
                .getClass().getSimpleName());

        if (retryPending) {
            retryPending = false;
            confirmDeviceConnection();
            return;
        }
        HostControlGateway hostControlGateway = HostControlGateway.getInstance();
        if (hostControlGateway != null) {
            OtaConfig otaConfig = hostControlGateway.getOtaConfig();
            if (otaConfig == null) {
                hostControlGateway
                        .addOtaListener(new HostControlGateway.OtaConfigListener() {
                            @Override
                            public void onOtaConfigReceived(String json) {
                                // The listener parses the fetched JSON into an OtaConfig and
                                // reports only its vendor.
                                OtaConfig newOtaConfig = new Gson()
                                        .fromJson(json, OtaConfig.class);
                                GaTracker.sendEvent("product", "ota_vendor",
                                        newOtaConfig.getVendor());
                            }
                        });
                hostControlGateway.fetchOtaConfig();
            } else {
                GaTracker.sendEvent("product", "ota_vendor", otaConfig
                        .getVendor());
            }
        }

        showProgressDialog();
        NetworkUtils.checkInternetAccess(new NetworkUtils.ConnectivityCallback() {
            @Override
            public void onReachable() {
                dismissProgressDialog();
                phase = SetupPhase.PHASE_DEVICE_CONNECTED;
                deviceController = controller;
                updatePhaseFragment(phase);
            }

            @Override
            public void onUnreachable() {
                dismissProgressDialog();
                phase = SetupPhase.PHASE_SETUP_EZCHANNEL;
                updatePhaseFragment(phase);
            }
        });
    }

    /**
     * Wi-Fi starts the direct-connect step, and a wired device goes to the host listener with no
     * phase change. Magic ether and projector each push their own guide fragment.
     */
    public void onDeviceTypeSelected(DeviceType deviceType) {
        switch (deviceType) {
            case DEVICE_TYPE_WIFI:
                startDirectConnect();
                break;
            case DEVICE_TYPE_WIRE:
                if (listener != null) {
                    listener.onDeviceTypeChosen(deviceType);
                }
                break;
            case DEVICE_TYPE_MAGIC:
                setPhase(SetupPhase.PHASE_MAGIC_ETHER);
                break;
            case DEVICE_TYPE_PROJECTOR:
                phase = SetupPhase.PHASE_PROJECTOR_GUIDE;
                updatePhaseFragment(phase);
                break;
        }
    }

    /**
     * On RESULT_OK it reads the address and the device-info JSON, then sends "wire" and
     * "magicether" to their device types, and any other type does nothing more. Codes 2 and 3 both
     * open the no-valid-SSID guide, for example 3 is logged as a scan failure and then shown that
     * guide. Any other code is treated as a cancel and leaves the phase as it is.
     */
    public void onScanResult(int resultCode, Intent data) {
        LogUtil.logVerbose("SetupWizard", " check type ....... resultCode " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            resultIntent = data;
            deviceAddress = resultIntent.getStringExtra("qrcode.result.key");
            String ddResult = resultIntent
                    .getStringExtra("qrcode.result.deviceinfo");
            DeviceInfo2 result = new Gson().fromJson(ddResult, DeviceInfo2.class);
            qrScanResult = result;
            switch (qrScanResult.getType()) {
                case "wire":
                    onDeviceTypeSelected(DeviceType.DEVICE_TYPE_WIRE);
                    break;
                case "magicether":
                    onDeviceTypeSelected(DeviceType.DEVICE_TYPE_MAGIC);
                    break;
            }
            return;
        }
        if (resultCode == 2) {
            phase = SetupPhase.PHASE_NO_VALID_SSID;
            LogUtil.logVerbose("SetupWizard", "scan option");
        } else if (resultCode == 3) {
            LogUtil.logVerbose("SetupWizard", "scan fail");
            phase = SetupPhase.PHASE_NO_VALID_SSID;
        } else {
            LogUtil.logVerbose("SetupWizard", "scan cancel ");
            return;
        }
        updatePhaseFragment(phase);
    }

    /**
     * Clears the device so a later confirmDeviceConnection searches again, and marks a retry so
     * the next controller callback confirms the connection; the current fragment is told only if
     * it implements ScanCallback.
     */
    public void resetForRetry() {
        device = null;
        retryPending = true;
        Fragment fragment = currentFragment();
        if (fragment instanceof ScanCallback) {
            ((ScanCallback) fragment).onRetry();
        }
    }

    public void startQrScan() {
        phase = SetupPhase.PHASE_SCAN_QRCODE;
        updatePhaseFragment(phase);
    }

    public void setListener(SetupListener listener) {
        this.listener = listener;
    }

    public void showAddDeviceFragment() {
        if (!isActivityFinishing()) {
            AddDeviceFragment fragment = new AddDeviceFragment();
            fragment.setPresenter(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(containerId(), fragment,
                    AddDeviceFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Lets the current fragment handle back first; otherwise back is consumed only while the
     * wizard is active.
     */
    @Override
    public boolean onBackPressed() {
        Fragment fragment = currentFragment();
        if (fragment instanceof BackPressHandler) {
            return ((BackPressHandler) fragment).onBackPressed();
        }
        return isWizardActive();
    }

    /**
     * Setting setupComplete here makes a later onSetupFinished reset the wizard instead of showing
     * the completion screen.
     */
    public void startEzChannelSetup() {
        phase = SetupPhase.PHASE_SETUP_EZCHANNEL;
        overlayView = activity.findViewById(containerId());
        wizardActive = true;
        setupComplete = true;
        showOverlay();
        updatePhaseFragment(phase);
    }

    /**
     * fromQrScan picks between the scanner and the add-device screen; both paths show the
     * container and mark the wizard active first.
     */
    public void restoreState(boolean fromQrScan) {
        overlayView = activity.findViewById(containerId());
        wizardActive = true;
        showOverlay();
        if (fromQrScan) {
            startQrScan();
        } else {
            phase = SetupPhase.PHASE_ADD_DEVICE;
            showAddDeviceFragment();
        }
    }

    /**
     * popBackStackImmediate returns false on an empty stack, and then the phase is left unchanged.
     */
    public void goBackPhase() {
        LogUtil.logVerbose("SetupWizard", "backPreviousPhase");
        if (fragmentManager != null && fragmentManager.popBackStackImmediate()) {
            restorePhaseFromFragment();
        }
    }

    public void onSsidInvalid() {
        phase = SetupPhase.PHASE_NO_VALID_SSID;
        updatePhaseFragment(phase);
    }

    /**
     * A null address counts as a failed QR connection. Otherwise the address is saved and searched
     * for, and a timeout also reports failure.
     */
    public void connectToDevice(String address) {
        if (address == null) {
            LogUtil.logVerbose("SetupWizard", "connectFail");
            onQrConnectFail();
            return;
        }
        deviceAddress = address;
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(activity);
        getDeviceInfoHelper.setTargetName(address);
        getDeviceInfoHelper.setTimeoutMs(3000);
        getDeviceInfoHelper.setFilter(deviceFilter);
        showProgressDialog();
        getDeviceInfoHelper.setCallback(new GetDeviceInfoHelper.DeviceCallback() {
            @Override
            public void onTimeout() {
                dismissProgressDialog();
                onQrConnectFail();
            }

            @Override
            public void onDeviceFound(DeviceInfo info) {
                LogUtil.logVerbose("SetupWizard", "found device: " + info.getName());
                dismissProgressDialog();
                SetupWizard.this.onDeviceFound(info);
            }
        });
        getDeviceInfoHelper.startSearch();
    }

    public void onQrConnectFail() {
        Fragment fragment = currentFragment();
        GaTracker.sendEvent("guide", "connection", "QRCode_fail");
        if (fragment instanceof ScanCallback) {
            ((ScanCallback) fragment).onConnectFailed();
        }
    }

    /**
     * The connected Wi-Fi SSID, with its quotes stripped, is the search target. deviceAddress is
     * updated after onDeviceFound, so the listener's onDeviceSelected still sees the old address.
     */
    public void connectFromStoredAddress() {
        String ssid = NetworkUtils.cleanQuotedValue(WifiUtils.getConnectedSsid(activity));
        if (ssid == null) {
            onQrConnectFail();
            return;
        }
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(activity);
        getDeviceInfoHelper.setTargetName(ssid);
        getDeviceInfoHelper.setTimeoutMs(3000);
        getDeviceInfoHelper.setFilter(deviceFilter);
        showProgressDialog();
        getDeviceInfoHelper.setCallback(new GetDeviceInfoHelper.DeviceCallback() {
            @Override
            public void onTimeout() {
                dismissProgressDialog();
                onQrConnectFail();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                dismissProgressDialog();
                SetupWizard.this.onDeviceFound(deviceInfo);
                deviceAddress = deviceInfo.getName();
            }
        });
        getDeviceInfoHelper.startSearch();
    }

    /**
     * With no known address the flow finishes, either resetting or showing completion. This
     * search's filter accepts any device that is not the excluded model and that
     * DeviceSupportChecker does not support, and it ignores the family, vendor and service checks.
     */
    public void retryConnection() {
        if (deviceAddress == null) {
            onSetupFinished();
            return;
        }
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(activity);
        getDeviceInfoHelper.setTargetName(deviceAddress);
        getDeviceInfoHelper.setTimeoutMs(3000);
        getDeviceInfoHelper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
            @Override
            public boolean matches(DeviceInfo homeDeviceInfo) {
                return !isExcludedModel(homeDeviceInfo) && !DeviceSupportChecker
                        .isSupported(homeDeviceInfo);
            }
        });
        showProgressDialog();
        getDeviceInfoHelper.setCallback(new GetDeviceInfoHelper.DeviceCallback() {
            @Override
            public void onTimeout() {
                dismissProgressDialog();
                onQrConnectFail();
            }

            @Override
            public void onDeviceFound(DeviceInfo info) {
                dismissProgressDialog();
                SetupWizard.this.onDeviceFound(info);
            }
        });
        getDeviceInfoHelper.startSearch();
    }

    /**
     * With a null deviceAddress this reaches connectToDevice's null branch and reports a failure
     * right away.
     */
    public void retryLastConnection() {
        connectToDevice(deviceAddress);
    }

    /**
     * With a known device, internet access lets the current fragment report success. Without
     * access it moves to EZ channel setup.
     */
    public void confirmDeviceConnection() {
        if (device == null) {
            retryLastConnection();
            return;
        }
        showProgressDialog();
        NetworkUtils.checkInternetAccess(new NetworkUtils.ConnectivityCallback() {
            @Override
            public void onReachable() {
                dismissProgressDialog();
                Fragment fragment = currentFragment();
                if (fragment instanceof ScanCallback) {
                    ((ScanCallback) fragment).onConnectSuccess();
                }
            }

            @Override
            public void onUnreachable() {
                dismissProgressDialog();
                phase = SetupPhase.PHASE_SETUP_EZCHANNEL;
                updatePhaseFragment(phase);
            }
        });
    }

    public void restartQrScan() {
        startQrScan();
    }

    public void startDirectConnect() {
        phase = SetupPhase.PHASE_DIRECT_CONNECT;
        updatePhaseFragment(phase);
    }

    /**
     * Same state change as resetForRetry, but without telling the current fragment.
     */
    public void resetPending() {
        device = null;
        retryPending = true;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns whichever fragment is on top in the container, or null if it is empty.
     */
    private Fragment currentFragment() {
        return fragmentManager != null ? fragmentManager.findFragmentById(containerId()) : null;
    }

    /**
     * Fragments that implement this interface receive retry, success and failure results for the
     * connection.
     */
    public interface ScanCallback {
        void onRetry();
        void onConnectSuccess();
        void onConnectFailed();
    }


    /**
     * The listener is told after the back stack is empty; the flags are then cleared and the
     * container is hidden, so a later restoreState starts fresh.
     */
    public void resetSetup() {
        if (fragmentManager != null) {
            // Pop every entry off the back stack.
            while (fragmentManager.popBackStackImmediate()) {
            }
        }
        if (listener != null) {
            listener.onSetupReset();
        }
        wizardActive = false;
        setupComplete = false;
        hideOverlay();
    }

    /**
     * Search callbacks and outside callers use it the same way: it logs a QR success, saves the
     * device for confirmDeviceConnection, and tells the host.
     */
    public void onDeviceFound(DeviceInfo deviceInfo) {
        GaTracker.sendEvent("guide", "connection", "QRCode_success");
        device = deviceInfo;
        if (listener != null) {
            listener.onDeviceSelected(deviceInfo);
        }
    }

    public DeviceController getController() {
        return deviceController;
    }

    public DeviceInfo getDevice() {
        return device;
    }
}
