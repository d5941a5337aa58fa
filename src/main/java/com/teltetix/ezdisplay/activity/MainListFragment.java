/*
 * Lists the projectors that the Falcon search singleton reports, in a pull-to-refresh list.
 * onResume registers this fragment as a listener and calls refresh. When Wi-Fi is connected or the
 * device's own access point is on, refresh empties the sorted set, restarts the search and posts a
 * timeout task 3000 ms later; onPause unregisters the listener and stops the search. Each reported
 * projector passes the optional filter into the TreeSet before the adapter is notified. A Wi-Fi
 * state receiver lives from onActivityCreated to onDestroy, while the list view reference lives
 * only from onCreateView to onDestroyView.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.teltetix.ezdisplay.R;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.ProjectorFoundListener;
import com.markupartist.android.widget.PullToRefreshListView;

import app.util.NetworkUtil;

import java.util.Iterator;
import java.util.TreeSet;

public class MainListFragment extends ListFragment implements ProjectorFoundListener
{
	private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);
	/**
	 * Projectors are kept in the set's natural sort order, and entries that compare equal collapse
	 * into one; every change to this set is followed by notifyDataSetChanged.
	 */
	TreeSet projectors = new TreeSet();
	final BaseAdapter adapter = new ProjectorListAdapter(this);
	PullToRefreshListView refreshList;
	private ProjectorClickListener clickListener;
	private ProjectorFilter projectorFilter;
	private boolean receiverRegistered;
	
	final void refresh()
	{
		// Without Wi-Fi or a hotspot the old entries stay and only refreshList.c() runs.
		if(NetworkUtil.isWifiConnected(getActivity()) || NetworkUtil.isWifiApEnabled(getActivity()))
		{
			// The list is emptied first, so only projectors that answer the new search come back
			// through onProjectorFound.
			projectors.clear();
			adapter.notifyDataSetChanged();
			if(refreshList != null)
				refreshList.a();
			Falcon.getInstance().startSearch();
			// refresh can run while no view exists, so each use of refreshList is guarded against
			// null.
			if(refreshList != null)
				refreshList.postDelayed(new RefreshTimeoutTask(this), 3000);
		}
		else if(refreshList != null)
			refreshList.c();
	}
	
	public Falcon.ProjectorInfo getProjector(int position)
	{
		// Walks the set in sorted order, counting position down to zero, so position 2 yields the
		// third projector; a negative or too-large position returns null.
		for(Iterator i = projectors.iterator(); i.hasNext();)
		{
			Falcon.ProjectorInfo projector = (Falcon.ProjectorInfo)i.next();
			if(position == 0)
				return projector;
			position--;
		}
		return null;
	}
	
	public void setProjectorFilter(ProjectorFilter projectorFilter)
	{
		this.projectorFilter = projectorFilter;
	}
	
	public void setClickListener(ProjectorClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	// ProjectorFoundListener
	public void onProjectorFound(Falcon falcon, Falcon.ProjectorInfo projector)
	{
		if(projectorFilter != null)
		{
			if(projectorFilter.isProjectorCompatible(projector))
				projectors.add(projector);
		}
		else
			projectors.add(projector);
		// The adapter is notified even when the filter rejected the projector or the set already
		// held it.
		adapter.notifyDataSetChanged();
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		getActivity().registerReceiver(wifiReceiver, new IntentFilter(
					"android.net.wifi.STATE_CHANGE"));
		// This flag makes onDestroy unregister at most once, and only after a registration.
		receiverRegistered = true;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_list, container, 
				false);
		refreshList = (PullToRefreshListView) v.findViewById(android.R.id.list);
		refreshList.setOnRefreshListener(new RefreshListener(this));
		return v;
	}
	
	public void onDestroy() {
		super.onDestroy();
		if(receiverRegistered)
		{
			receiverRegistered = false;
			getActivity().unregisterReceiver(wifiReceiver);
		}
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		refreshList = null;
	}
	
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		if(clickListener != null)
			clickListener.onProjectorSelected(this, (Falcon.ProjectorInfo) l.getItemAtPosition(position));
	}
	
	public void onPause()
	{
		super.onPause();
		// The listener is removed before the search stops, so results no longer reach this
		// fragment while it is paused.
		Falcon.getInstance().removeProjectorFoundListener(this);
		Falcon.getInstance().stopSearch();
	}
	
	public void onResume()
	{
		super.onResume();
		Falcon.getInstance().addProjectorFoundListener(this);
		refresh();
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
