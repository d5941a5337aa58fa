/*
 * Dashboard page whose buttons each open one display function. Each viewer button gets a
 * DashboardItemClickListener holding a key string, either a TabActivity tab name or "music" or
 * "video", and the help button gets its own listener.
 */
package com.teltetix.iezvu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mitenor.R;

public class EzDisplayDashboardFragment extends MiteNorPageFragment {

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public EzDisplayDashboardFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.ez_display_dashboard, container, false);
		View btn = rootView.findViewById(R.id.pixViewer);
		// The keys follow the subfunction scheme that IEzVuMainActivity.startTabActivity reads:
		// "music" and "video" are mapped to the media streaming tab, and any other string is used
		// directly as the default tab.
		btn.setOnClickListener(new DashboardItemClickListener(EzDisplayDashboardFragment.this, "com.teltetix.remote.TabActivity.photo_viewer"));
		btn = rootView.findViewById(R.id.docViewer);
		btn.setOnClickListener(new DashboardItemClickListener(EzDisplayDashboardFragment.this, "com.teltetix.remote.TabActivity.doc_viewer"));
		btn = rootView.findViewById(R.id.webViewer);
		btn.setOnClickListener(new DashboardItemClickListener(EzDisplayDashboardFragment.this, "com.teltetix.remote.TabActivity.web_viewer"));
		btn = rootView.findViewById(R.id.music);
		btn.setOnClickListener(new DashboardItemClickListener(EzDisplayDashboardFragment.this, "music"));
		btn = rootView.findViewById(R.id.liveCam);
		btn.setOnClickListener(new DashboardItemClickListener(EzDisplayDashboardFragment.this, "com.teltetix.remote.TabActivity.live_cam_viewer"));
		btn = rootView.findViewById(R.id.video);
		btn.setOnClickListener(new DashboardItemClickListener(EzDisplayDashboardFragment.this, "video"));
		btn = rootView.findViewById(R.id.buttonHelp);
		btn.setOnClickListener(new EzDisplayHelpClickListener(this));

		return rootView;
	}

	@Override
	public void onDestroy() {
		// onDestroy and onResume only delegate to the base class.
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
