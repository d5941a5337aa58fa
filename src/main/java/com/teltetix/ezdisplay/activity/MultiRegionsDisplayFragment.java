/*
 * Container fragment for a multi-region display session. It builds a DisplaySession from server
 * version, address and port arguments, places a status fragment in R.id.root, and swaps in a
 * layout picker when the status fragment asks for one. The picker reports back through
 * onLayoutSelected, which asks the session to stream the chosen layout and position and then
 * starts it. The session is created in onCreateView and released in onDestroyView. Status and
 * picker are added through getFragmentManager, so they share the activity's back stack.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mitenor.R;

import app.util.LogUtil;
import app.util2.StreamingHelper;

import display.DisplaySession;
import display.SessionFactory;

import java.io.IOException;

public class MultiRegionsDisplayFragment extends Fragment implements MultiRegionsDisplayLayoutPicker.LayoutSelectedListener, MultiRegionsDisplayStatus.SelectLayoutListener {

    /**
     * Created in onCreateView and released and nulled in onDestroyView; a new session is built
     * each time the view is recreated.
     */
    private DisplaySession session;

    private void showStatus(String version, String address, int port) {
        Bundle args = new Bundle();
        // These keys carry the MultiRegionsDisplayStatus prefix, which that fragment reads to
        // build its own session; they differ from the keys this fragment reads.
        args.putString("com.teltetix.remote.MultiRegionsDisplayStatus.server_version", version);
        args.putString("com.teltetix.remote.MultiRegionsDisplayStatus.server_address", address);
        args.putInt("com.teltetix.remote.MultiRegionsDisplayStatus.server_port_number", port);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment newFragment = new MultiRegionsDisplayStatus();
        newFragment.setArguments(args);
        ((MultiRegionsDisplayStatus)newFragment).setListener(this);
        // onCreateView looks this exact tag up after recreation. No back stack entry is added, so
        // back does not undo this replace.
        ft.replace(R.id.root, newFragment, "com.teltetix.exdisplay.activity.MultiRegionsDisplayStatus");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    private void showLayoutPicker() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment newFragment = new MultiRegionsDisplayLayoutPicker();
        ((MultiRegionsDisplayLayoutPicker)newFragment).setListener(this);
        ft.replace(R.id.root, newFragment, "MultiRegionsDisplayLayoutPicker");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // onConfigurationChanged matches this back stack name to detect the picker on top.
        ft.addToBackStack("MultiRegionsDisplayLayoutPicker");
        ft.commit();
    }

    /**
     * Does nothing when there is no session; an IOException propagates to the catch in
     * onLayoutSelected.
     */
    private void startStreaming() throws IOException {
        if (session != null) {
            session.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.multi_regions_display, container, false);
        // Arguments must be set; the values are read without a null check.
        Bundle args = getArguments();
        String version = args.getString("com.teltetix.remote.MultiRegionsDisplayFragment.server_version");
        String address = args.getString("com.teltetix.remote.MultiRegionsDisplayFragment.server_address");
        int port = args.getInt("com.teltetix.remote.MultiRegionsDisplayFragment.server_port_number");
        session = SessionFactory.create(version, address, port);

        // After recreation the status fragment and any layout picker are restored by the
        // FragmentManager, so only their listeners are reattached instead of adding a duplicate.
        if (savedInstanceState != null) {
            MultiRegionsDisplayStatus fragment = (MultiRegionsDisplayStatus) getFragmentManager().findFragmentByTag("com.teltetix.exdisplay.activity.MultiRegionsDisplayStatus");
            if (fragment != null) {
                fragment.setListener(this);
            }
            MultiRegionsDisplayLayoutPicker picker = (MultiRegionsDisplayLayoutPicker) getFragmentManager().findFragmentByTag("MultiRegionsDisplayLayoutPicker");
            if (picker != null) {
                picker.setListener(this);
            }
        }
        else {
            // Runs on first creation only; after recreation the existing fragments are reused.
            showStatus(version, address, port);
        }


        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (session != null) {
            // Releases through the factory that created it in onCreateView.
            SessionFactory.release(session);
            session = null;
        }
    }

    @Override
    public void onLayoutSelected(MultiRegionsDisplayLayoutPicker picker, int layout, int position) {
        // The single-layout choice (1, 1) arrives straight from the layout picker, so a back press
        // pops that picker off the stack; streaming is still requested below. Twin and quad
        // choices leave the picker stack in place.
        if (layout == 1 && position == 1) {
            getActivity().onBackPressed();
        }
        try {
            // The session's reply is only logged. Any exception from the request or start ends in
            // an error dialog titled with its class name.
            LogUtil.logVerbose("MultiRegionsDisplayFragment", "requestStreaming(" + layout + ", " + position + ") : " + session.requestStreaming(layout, position));
            startStreaming();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionAlertDialogFragment.fromThrowable(getString(R.string.title_exception_dialog) + " - " + e.getClass().getName(), e).show(getFragmentManager(), "ExceptionAlertDialogFragment");
        }
    }

    @Override
    public void onSelectLayoutClicked(MultiRegionsDisplayStatus status) {
        showLayoutPicker();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LogUtil.logVerbose("MultiRegionsDisplayFragment", "onConfigurationChanged");
        FragmentManager fm = getFragmentManager();
        // Only the topmost entry is checked: if it is the named layout picker, it is popped at
        // once and re-added, so a fresh instance inflates its views under the new configuration.
        // Unnamed position-picker entries are left alone.
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry lastEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1);
            String lastEntryName = lastEntry.getName();
            if (lastEntryName != null && lastEntryName.equals("MultiRegionsDisplayLayoutPicker")) {
                fm.popBackStackImmediate();
                showLayoutPicker();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = getArguments();
        // Defaults to true when the key is absent; the key uses a different fragment's prefix.
        if (arguments.getBoolean("com.teltetix.remote.WifiDisplayFragment.wantsStandByImage", true)) {
            StreamingHelper.startStandbyImage(this.getActivity());
        }
    }
}
