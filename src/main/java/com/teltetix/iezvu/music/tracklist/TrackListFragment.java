/*
 * Lists every track returned by the MediaStore track query and reports a tapped track, with the
 * whole list, to the host activity. refresh runs at attach as an asynchronous query and installs a
 * new MusicItemAdapter when it completes. A long press offers an add-to-playlist submenu; its
 * playlist entries and the create-playlist entry are handled in onContextItemSelected under group
 * 954.
 */
package com.teltetix.iezvu.music.tracklist;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.music.RefreshListFragment;
import com.teltetix.iezvu.music.activity.CreatePlaylist;
import com.teltetix.media.item.MusicMediaItem;

import java.util.ArrayList;

import k4.MediaItemSelectionListener;
import l4.MusicItemAdapter;
import m4.MediaStoreHelper;

public class TrackListFragment extends RefreshListFragment {

	/**
	 * Holds the host activity as its MediaItemSelectionListener.
	 */
	private MediaItemSelectionListener adapter;
	
	private static final String[] projection = { "title", "artist" };
	private static final int[] viewIds = { R.id.list_item_title,
			R.id.list_item_description };

	
	/**
	 * Starts the query; rows are turned into items only when onQueryComplete runs.
	 */
	@Override
	public void refresh(final Context context) {
		
		AsyncQueryHandler asyncQuery = new AsyncQueryHandler(context.getContentResolver()) {
			
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) 
            {
            	
            	ArrayList mediaItems = new ArrayList();
            	
            	int i = 0;
    			// Track columns are read by position: 0 id, 1 title, 2 data, 3 artist, 4 size, 5
    			// album; the size and album positions differ from the playlist-member order used
    			// elsewhere.
    			while (cursor.moveToNext()) {
    				long id = cursor.getLong(0);
    				String name = cursor.getString(1);
    				String data = cursor.getString(2);
    				String artist = cursor.getString(3);
    				long size = cursor.getLong(4);
    				String album = cursor.getString(5);
    				mediaItems.add(new MusicMediaItem(
    						Integer.toString(i++), id, name, artist, album, size, -1, data));
    			}
    			cursor.close();
            
            	MusicItemAdapter adapter = new MusicItemAdapter(context,mediaItems);
            	// Replaces any earlier adapter, so each refresh shows a complete new list.
            	setListAdapter(adapter);
            	
            	if (getView() != null) {
	            	getListView().deferNotifyDataSetChanged();
            	}
            	
            }
		};
		
		MediaStoreHelper.queryTracks(asyncQuery);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		refresh(activity);
		// Throws ClassCastException if the host does not implement MediaItemSelectionListener.
		adapter = (MediaItemSelectionListener)activity;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// group 954: create playlist (2), add to playlist (3)
		if (item.getGroupId() == 954) {
			switch (item.getItemId() ){
			case 3:
				// The track and playlist ids come from the menu item's intent; a missing extra
				// reads as 0.
				long[] playitems={item.getIntent().getLongExtra("music.id.intentkey", 0)};
				long playlist=item.getIntent().getLongExtra("playlist", 0); 
				MediaStoreHelper.addToPlaylist(getActivity(), playitems, playlist);
		        
			    return true;
			    
			case 2:
				final Intent intent = new Intent();
				intent.setClass(this.getActivity(), CreatePlaylist.class);		
			    startActivityForResult(intent, 2);
			    
			    return true;
			}
		}
		return super.onContextItemSelected(item);
	}
	 
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    MusicMediaItem mmi = (MusicMediaItem) getListView().getItemAtPosition(info.position);
	    
	    SubMenu subMenu = menu.addSubMenu(954, 1, 0, R.string.add_to_playlist);
	    // Fills the submenu with playlist entries in group 954, tied to the long-pressed track's
	    // media id.
	    MediaStoreHelper.makePlaylistMenu(getActivity(), subMenu, 954, mmi.mediaId);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The adapter here is always the MusicItemAdapter installed in onQueryComplete; rows only
		// exist once that has run.
		ArrayList list = ((MusicItemAdapter) getListAdapter()).getItems();
		adapter.onMediaItemSelected(list, position);
	}

	

}
