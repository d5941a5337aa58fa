/*
 * Opens a storage browser in two stages. A button click shows a dialog listing storage apps, and
 * the choice is handled in one of three ways. One package is launched directly with the player
 * paused. SAF or a package that OptionalCloudStorageProvider matches restarts IEzVuActivity with a
 * service bit and the package name under CLOUD_STORAGE_PAKAGE_NAME_KEY. Any other package is
 * launched directly. invokeFunction later reads that key from the activity's intent and shows
 * either PhotoViewerFragment or the optional provider's UI. baiduFlag is shared between the
 * dialog's click and close callbacks, so the player is resumed on close only after the pausing
 * branch has run.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import app.plugin.ServiceButtonListener;
import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.PhotoViewerFragment;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.iezvu.CloudStorageListDialogFragment;
import com.teltetix.iezvu.activity.DeviceActivity;
import com.teltetix.iezvu.activity.IEzVuActivity;

import analytics.GaTracker;

import app.service.ServiceBitmask;

import device.DeviceManager;

public class CloudStorageFunc extends ServiceFunc implements ServiceButtonListener  {

    private String TAG = CloudStorageFunc.class.toString();
    /**
     * Extra key written into the IEzVuActivity intent in onItemClicked and read back in
     * invokeFunction; both sides must use this same string.
     */
    private String CLOUD_STORAGE_PAKAGE_NAME_KEY = "com.teltetix.iezvu.newflow.service.cloudstorage.key";

    /**
     * Placed in the relaunch intent under the service-bit extra key.
     */
    private final int  HARDCODE_CLOUD_STORAGE_SERVICE_BIT = 4096;
    private String cloudStoragePackage;
    /**
     * Set only in the pausing branch of onItemClicked; cloudStorageListClosed reads it to decide
     * whether to resume the player.
     */
    private boolean baiduFlag=false;

    /**
     * Builds a new PhotoViewerFragment on every call, with no lookup by tag, and adds it to the
     * layout container under TAG.
     */
    private void invokeSAFFragment(Activity activity, int layout,Bundle bundle, DeviceInfo device) {
        PhotoViewerFragment safFragment;
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The device is stored in the bundle that becomes the fragment's arguments.
        bundle.putParcelable( "device info bundle key", device);
        safFragment = new PhotoViewerFragment();
        // The activity is set as the sketch-state listener only when it implements that interface;
        // otherwise no listener is set.
        if (activity instanceof SketchFragment.SketchStateListener) {
            safFragment.setStateListener((SketchFragment.SketchStateListener)activity);
        }
        safFragment.setArguments(bundle);
        transaction.add(layout, safFragment, TAG);
        transaction.commit();
    }

    @Override
    protected String getSaveUsedKey() {
        return  ServiceBitmask.Service2.SERVICE_CLOUD_STORAGE.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void invokeFunction(Activity activity, int layout, DeviceInfo device, Bundle bundle, String extra) {
        // Uses the activity's own launch extras, not the bundle parameter. The package name read
        // here is the one written by the relaunch intent in onItemClicked.
        Intent currentIntent = activity.getIntent();
        Bundle currentBundle= currentIntent.getExtras();
        String packageName = currentBundle.getString(CLOUD_STORAGE_PAKAGE_NAME_KEY);
        if(packageName!=null) {
            // A name of "SAF", in any letter case, always gives the SAF fragment. Any other name
            // uses the provider when it is available and falls back to SAF otherwise. With no
            // name, the same availability test decides. For example, "saf" with the provider
            // available still gives the SAF fragment.
            if (packageName.equalsIgnoreCase("SAF") || !OptionalCloudStorageProvider.isAvailable()) {
                invokeSAFFragment(activity, layout, currentBundle, device);
            } else {
                OptionalCloudStorageProvider.invoke(activity, layout, currentBundle, device, TAG);
            }
        }else if(OptionalCloudStorageProvider.isAvailable()){
            OptionalCloudStorageProvider.invoke(activity, layout, currentBundle, device, TAG);
        }else {
            invokeSAFFragment(activity, layout,currentBundle, device);
        }
    }

    @Override
    public String[] getPermission() {
        // Asks for read and write access to external storage.
        return new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };
    }
    private void invokeCloudStorageListDialog( final Activity activity, final DeviceInfo device, Bundle bundle, String extra){
        final CloudStorageListDialogFragment dialogFragment = new CloudStorageListDialogFragment();
        // The connection state is read once and copied into every intent that the click handler
        // starts.
        final DeviceActivity.ConnectionState connect_state= (DeviceActivity.ConnectionState) bundle.getSerializable(DeviceActivity.CONNECTION_STATE_ID_KEY);
        dialogFragment.setListener(new CloudStorageListDialogFragment.OnCloudStorageSelectedListener() {
            @Override
            public void onItemClicked(String packageName) {
                // Reports a screen view whose path is "mitenor/cloudstorage/" followed by the
                // chosen package, before any branch runs.
                GaTracker.sendScreenView("mitenor/cloudstorage/" + packageName);
                // For this package, the app is launched only when a player exists: the player is
                // paused and the flag set first. With no player, nothing is launched, but the
                // dialog is still dismissed.
                if (packageName.equals("com.baidu.netdisk")) {
                    if(DeviceManager.getInstance().getPlayer()!=null) {
                        baiduFlag=true;
                        DeviceManager.getInstance().getPlayer().pause();
                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                        intent.putExtra(DeviceActivity.CONNECTION_STATE_ID_KEY,connect_state);
                        activity.startActivity(intent);
                    }
                }else if(OptionalCloudStorageProvider.matches(packageName)||packageName.equals("SAF")){
                    cloudStoragePackage=packageName;
                    Intent intent = new Intent(activity, IEzVuActivity.class);
                    intent.putExtra("mitenor.servicebit.ezcastactivity.bundle",HARDCODE_CLOUD_STORAGE_SERVICE_BIT);//hardcode
                    intent.putExtra(CLOUD_STORAGE_PAKAGE_NAME_KEY,cloudStoragePackage );
                    intent.putExtra(DeviceActivity.CONNECTION_STATE_ID_KEY,connect_state);
                    // Relaunches IEzVuActivity for a result, with request code 12331, carrying the
                    // service bit, the package name and the connection state.
                    activity.startActivityForResult(intent,12331);
                }
                else {
                    // Every other package is opened through its own launch intent from the package
                    // manager.
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                    intent.putExtra(DeviceActivity.CONNECTION_STATE_ID_KEY,connect_state);
                    activity.startActivity(intent);
                }
                // Runs after each of the three branches, so the list closes whatever was picked.
                dialogFragment.dismiss();
            }

            @Override
            public void cloudStorageListClosed() {
                // The player is resumed only if one exists and the pausing branch set the flag.
                if (DeviceManager.getInstance().getPlayer() != null) {
                    if (baiduFlag)
                        DeviceManager.getInstance().getPlayer().resume();
                }
            }
        });
        dialogFragment.show(activity.getFragmentManager(), CloudStorageListDialogFragment.class.toString());

    }

    @Override
    public void onButtonClicked(final Activity activity, final DeviceInfo device, Bundle bundle, String extra) {
        // A button press only opens the selection dialog; invokeFunction runs later, through the
        // relaunched activity.
        invokeCloudStorageListDialog( activity, device, bundle,extra);
    }
}
