/*
 * Lets the user pick a projector from a discovered list, decides which projectors are listed, and
 * opens the remote-control screen for the chosen one once the device grants access. Selecting a
 * projector either connects at once or first asks for a passcode, which is checked against the
 * passcode the projector reports. The chosen projector is kept in a field and survives activity
 * recreation through the saved state. Connecting creates an access request, waits for the device's
 * decision on a background thread, and then starts TabActivity with the projector's address,
 * version and fixed port numbers. The request is released when that activity returns, when access
 * is denied, or when this activity is destroyed.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.teltetix.ezdisplay.R;
import com.teltetix.ezdisplay.activity.PasscodeDialogFragment.PasscodeListener;
import com.teltetix.falcon.Falcon;
import com.teltetix.projector.AccessDecision;
import com.teltetix.projector.AccessManager;
import com.teltetix.projector.AccessRequest;

import app.util.DeviceUtils;

public class MainActivity extends Activity implements ProjectorFilter, ProjectorClickListener, PasscodeListener {
    /**
     * Releases the current request at most once. Setting the field to null also makes any decision
     * still in flight fail the identity check in connectToProjector, so it is dropped.
     */
    private void disconnect()
    {
        if(connection != null)
        {
            AccessManager.release(connection);
            connection = null;
        }
    }

    private void connectToProjector(Falcon.ProjectorInfo falcon$projectorinfo)
    {
        Intent intent = new Intent(this, TabActivity.class);
        intent.putExtra("com.teltetix.remote.TabActivity.server_version", falcon$projectorinfo.getVersion());
        intent.putExtra("com.teltetix.remote.TabActivity.server_address", falcon$projectorinfo.getAddress().getHostAddress());
        intent.putExtra("com.teltetix.remote.TabActivity.ez_remote_port_number", 63630);
        intent.putExtra("com.teltetix.remote.TabActivity.ez_display_port_number", 2425);
        intent.putExtra("com.teltetix.remote.TabActivity.projector_info", falcon$projectorinfo);
        // The request goes to port 2425, the same value passed to TabActivity as the display port.
        connection = AccessManager.create(falcon$projectorinfo.getVersion(), falcon$projectorinfo.getAddress().getHostAddress(), 2425);
        final AccessRequest request = connection;
        // The device's answer is awaited off the main thread, then handled on it; a request
        // released in the meantime is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AccessDecision decision = request.request(0, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(request != connection)
                            return;
                        if(decision == AccessDecision.ALLOW)
                        {
                            // The request stays held while TabActivity runs, and onActivityResult
                            // releases it. Request code 0 is never inspected.
                            startActivityForResult(intent, 0);
                            return;
                        } else
                        {
                            disconnect();
                            (new AlertDialog.Builder(MainActivity.this)).setTitle(R.string.title_request_denied).setMessage(R.string.message_request_denied).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).create().show();
                            return;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the "vendor" string from this activity's manifest meta-data. It returns null when
     * there is no meta-data, when the key is absent, or when the component lookup fails.
     */
    private String getVendorName()
    {
        String s;
        try
        {
            ActivityInfo activityinfo = getPackageManager().getActivityInfo(getComponentName(), 129);
            if(activityinfo.metaData != null)
                return activityinfo.metaData.getString("vendor");
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
            namenotfoundexception.printStackTrace();
            return null;
        }
        s = null;
        return s;
    }

    /**
     * Works the same way as getVendorName but reads an int. Bundle.getInt yields 0 for a missing
     * key, so without configuration every protocol version passes the minimum check.
     */
    private int getMinDiscoveryProtocol()
    {
        int i;
        try
        {
            ActivityInfo activityinfo = getPackageManager().getActivityInfo(getComponentName(), 129);
            if(activityinfo.metaData != null)
                return activityinfo.metaData.getInt("min_discovery_protocol");
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
            namenotfoundexception.printStackTrace();
            return 0;
        }
        i = 0;
        return i;
    }

    /**
     * Cancelling leaves projectorInfo set and opens no connection.
     */
    @Override
    public void onPasscodeCanceled()
    {
    }

    @Override
    public void onProjectorSelected(MainListFragment mainlistfragment, Falcon.ProjectorInfo falcon$projectorinfo)
    {
        if(falcon$projectorinfo.isPasscodeFree())
        {
            connectToProjector(falcon$projectorinfo);
            return;
        } else
        {
            // Kept because onPasscodeEntered receives only the typed text. It is also saved in
            // onSaveInstanceState so the dialog still works after recreation.
            projectorInfo = falcon$projectorinfo;
            PasscodeDialogFragment passcodedialogfragment = PasscodeDialogFragment.newInstance();
            passcodedialogfragment.setListener(this, null);
            passcodedialogfragment.show(getFragmentManager(), "passcodeDialogFragment");
            return;
        }
    }

    @Override
    public void onPasscodeEntered(String s, Bundle args)
    {
        // The comparison is exact and case-sensitive, and a null entry counts as wrong. This
        // relies on projectorInfo having been set by onProjectorSelected or restored in onCreate.
        if(s == null || !s.equals(projectorInfo.getPasscode()))
        {
            NonCancelableDialogFragment noncancelabledialogfragment = NonCancelableDialogFragment.newInstanceWithResTitle(R.string.title_passcode, getString(R.string.message_incorrect_passcode), android.R.drawable.ic_dialog_alert);
            noncancelabledialogfragment.show(getFragmentManager(), "NonCancelableDialogFragment");
            noncancelabledialogfragment.setPositiveListener(new PasscodeDismissListener(this));
            return;
        } else
        {
            connectToProjector(projectorInfo);
            return;
        }
    }

    @Override
    public boolean isProjectorCompatible(Falcon.ProjectorInfo falcon$projectorinfo)
    {
        // A projector is rejected if its port is 0 or its discovery protocol is below the manifest
        // minimum. For example, with a minimum of 0, protocol 2, configured vendor "Acme" and
        // projector vendor "ACME", the vendor check passes, so the result is true.
        if(falcon$projectorinfo.getPort() != 0 && falcon$projectorinfo.getDiscoveryProtocol() >= getMinDiscoveryProtocol())
        {
            if(falcon$projectorinfo.getDiscoveryProtocol() >= 1)
            {
                String s = getVendorName();
                return s == null || falcon$projectorinfo.getVendor().equalsIgnoreCase(s);
            } else
            {
                // Protocols below 1 skip the vendor check entirely.
                return true;
            }
        } else
        {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Any result ends the session, including a cancel, so the access request never outlives
        // the remote screen.
        disconnect();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.main);
        MainListFragment mainlistfragment = (MainListFragment)getFragmentManager().findFragmentById(R.id.main_list);
        mainlistfragment.setClickListener(this);
        mainlistfragment.setProjectorFilter(this);
        try
        {
            // Shows the app's version name as the subtitle. If the lookup fails, the error is only
            // logged.
            getActionBar().setSubtitle(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
            namenotfoundexception.printStackTrace();
        }
        if(DeviceUtils.shouldUseLandscape(this))
            setRequestedOrientation(0);
        if(bundle != null)
            projectorInfo = (Falcon.ProjectorInfo)bundle.getParcelable("projectorInfo");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        disconnect();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A passcode dialog restored after recreation has no listener. Re-attaching it here routes
        // the entered passcode to this instance.
        PasscodeDialogFragment passcodedialogfragment = (PasscodeDialogFragment)getFragmentManager().findFragmentByTag("passcodeDialogFragment");
        if(passcodedialogfragment != null)
            passcodedialogfragment.setListener(this, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("projectorInfo", projectorInfo);
    }

    /**
     * The request that is pending or granted, or null when there is none. Its identity tells
     * current decisions apart from stale ones.
     */
    private AccessRequest connection;
    private Falcon.ProjectorInfo projectorInfo;
}
