/*
 * Page fragment that mirrors the session's DLNA service: its toggle shows whether the current
 * service type is DLNA, and a DLNA ON notification opens a dialog of supporting apps, while any
 * other notification closes it. onCreateView wires the toggle and help button to their listeners,
 * onDestroyView detaches the toggle, and onResume refreshes the toggle and asks the session to
 * query its state.
 */
package com.teltetix.iezvu;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import com.teltetix.mitenor.R;

import session.ProjectorSession;

public class DlnaFragment extends MiteNorPageFragment {


	private DLNASupportListDialogFragment appListDialog;
	private ToggleButton toggleButton;
	/**
	 * This flag is true only while refreshToggle sets the checked state from code.
	 */
	boolean updatingToggle;

	private void refreshToggle() {
		updatingToggle = true;
		// Both the view and the session may be absent, before onCreateView or before a projector
		// is found, so the refresh is skipped then.
		if(toggleButton!=null && getSession()!=null) {
			toggleButton.setChecked(getSession().getCurrentServiceType()==ServiceType.DLNA);
		}
		updatingToggle = false;
	}

	@Override
	public void onServiceStateChanged(ProjectorSession session, ServiceType type, ServiceState state) {
		if( type == ServiceType.DLNA && state==ServiceState.ON ) {
			FragmentManager fm = getFragmentManager();
			if( fm != null ) {
				// A new dialog is built only when none exists or the last one is no longer added,
				// so repeated ON notifications do not stack dialogs.
				if( appListDialog == null || !appListDialog.isAdded() ) {
					appListDialog = new DLNASupportListDialogFragment();
					Bundle args = new Bundle();
					// Passes the projector address, with its web port, so the dialog can reach the server.
					String webPort = getSession().getProjectorInfo().getParameter("webport");
					args.putString("server", getSession().getProjectorInfo().getAddress().getHostAddress() + (webPort == null ? "" : ":" + webPort));
					appListDialog.setArguments(args);
					appListDialog.show(fm, "DlnaAppList");
				}
			}
		} else {
			// Any other type or state closes an open dialog and clears the reference, so the next
			// ON notification builds a new one.
			if( appListDialog != null && appListDialog.isAdded() ) {
				appListDialog.dismiss();
				appListDialog = null;
			}
		}
		// The toggle is refreshed after every notification, including notifications for other
		// service types.
		refreshToggle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dlna, container, false);
		Button button = (Button)rootView.findViewById(R.id.buttonHelp);
		toggleButton = (ToggleButton)rootView.findViewById(R.id.on_off_button);
		toggleButton.setOnCheckedChangeListener(new DlnaToggleListener(this, button));
		button.setOnClickListener(new DlnaHelpClickListener(this));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener is detached before the reference is dropped so the old view's toggle cannot
		// call back into this fragment.
		toggleButton.setOnCheckedChangeListener(null);
		toggleButton = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if( getSession()!=null) {
			refreshToggle();
			getSession().queryState();
		}
	}

}
