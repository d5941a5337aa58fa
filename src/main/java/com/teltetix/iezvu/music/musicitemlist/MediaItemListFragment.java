/*
 * Shows a list of music items handed in through the fragment arguments and reports a tapped item,
 * with the whole list, to the host activity through MediaItemSelectionListener. Its long-press
 * menu either removes the item from the current playlist or offers add-to-playlist and
 * create-playlist entries, depending on an argument flag. The item list is read in onCreate and
 * wrapped in an adapter in onActivityCreated. After a removal, loadPlaylistItems rebuilds the list
 * from the MediaStore and pushes it through setMediaItems. A selected position set before the
 * adapter exists is stored and reapplied once the adapter is built.
 */
package com.teltetix.iezvu.music.musicitemlist;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.music.RefreshListFragment;
import com.teltetix.iezvu.music.activity.CreatePlaylist;
import com.teltetix.media.item.MusicMediaItem;

import java.util.ArrayList;

import k4.MediaItemSelectionListener;
import l4.MusicItemAdapter;
import m4.MediaStoreHelper;

public class MediaItemListFragment extends RefreshListFragment {

	/**
	 * Null until onActivityCreated, so setMediaItems and selectItem both check it before use.
	 */
	private MusicItemAdapter adapter;
	private MediaItemSelectionListener listener;
	/**
	 * -1 means no selection; selectItem's lower bound check makes it a no-op.
	 */
	private int selectedPosition = -1;
	/**
	 * Kept apart from the adapter so a list set before onActivityCreated is still the one the
	 * adapter is built with.
	 */
	private ArrayList mediaItems;
	
	/**
	 * Before the adapter exists only the field changes, and onActivityCreated picks it up;
	 * afterwards the adapter's contents are replaced and the list redrawn.
	 */
	private void setMediaItems(ArrayList mediaItems) {
		this.mediaItems = mediaItems;
		if(adapter != null) {
			adapter.setItems(mediaItems);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Turns each cursor row into a MusicMediaItem, reading columns by position: 0 id, 1 title, 2
	 * data, 3 artist, 4 album, 5 size. Keys are the running index as text ("0", "1", ...). A null
	 * or empty cursor yields an empty list, which still replaces what is shown.
	 */
	private void loadPlaylistItems(Long playlistId) {
		Cursor cursor = MediaStoreHelper.queryPlaylistMembers(getActivity(), playlistId);
		ArrayList mediaItems = new ArrayList();
        	
		if (cursor != null && cursor.moveToFirst()) {
			int i = 0;
			do {
				long id = cursor.getLong(0);
				String title = cursor.getString(1);
				String data = cursor.getString(2);
				String artist = cursor.getString(3);
				String album = cursor.getString(4);
				long size = cursor.getLong(5);
				mediaItems.add(new MusicMediaItem(
						Integer.toString(i++), id, title, artist, album, size, -1, data));
						
			
			} while (cursor.moveToNext());
		}
		// The cursor is closed whether or not it had rows.
		if(cursor != null)
			cursor.close();

		setMediaItems(mediaItems);
	}

	/**
	 * Does nothing; content comes from the arguments and from loadPlaylistItems.
	 */
	@Override
	public void refresh(Context context) { }
	
	/**
	 * Storing the position lets onActivityCreated reapply it if the adapter is not built yet.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		selectItem(position);
	}
	
	/**
	 * Acts only for 0 <= position < item count; with 5 items, both -1 and 5 are ignored. The work
	 * is posted to the main looper, and visibility is checked when it runs because the fragment
	 * may be hidden by then.
	 */
	public void selectItem(final int position) {
		if(adapter != null && position >= 0 && position <adapter.getCount()) {
			Handler handler = new Handler(Looper.getMainLooper());
			
			if(getListView() != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(isVisible()) {
							getListView().requestFocus();
							// setItemChecked depends on the single choice mode set in
							// onViewCreated; setSelection scrolls the row into view.
							getListView().setItemChecked(position, true);
							getListView().setSelection(position);
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Arguments may lack the list, and an empty list keeps the adapter from receiving null.
		if (mediaItems == null) {
			mediaItems = new ArrayList();
		}

		adapter = new MusicItemAdapter(getActivity(), mediaItems);
		setListAdapter(adapter);
		
		// Reapplies any position given to setSelectedPosition before the adapter existed.
		selectItem(selectedPosition);
		// Registers this fragment so a long press builds the menu in onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// MediaItemSelectionListener.
		listener = (MediaItemSelectionListener)activity;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// group 959: add to playlist (3), create playlist (2), remove from playlist (6)
		if (item.getGroupId() == 959) {
			switch (item.getItemId()) {
			
			case 3:
				// Song and playlist ids come from the menu item's intent extras; a missing extra
				// reads as 0.
				long[] songId = {
						item.getIntent().getLongExtra(
								"music.id.intentkey", 0) };
				long playlist = item.getIntent().getLongExtra("playlist", 0);
				MediaStoreHelper.addToPlaylist(getActivity(), songId, playlist);
				return true;

			case 2:
				Intent intent = new Intent();
				intent.setClass(this.getActivity(), CreatePlaylist.class);
				startActivityForResult(intent, 2);
				
				return true;	
								
			case 6:				
				// Item 6 deletes the long-pressed track's member row from the playlist whose id is
				// in the arguments (0 if absent), then reloads the list so the row disappears.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			    MusicMediaItem mmi = (MusicMediaItem) getListView().getItemAtPosition(info.position);
			    
			    long playlistId = getArguments().getLong("com.teltetix.iezvu.music.playlist_mode_id_budnle_key", 0);
			    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			    // The member URI is the playlist's members URI with the track's media id appended.
			    getActivity().getContentResolver().delete(ContentUris.withAppendedId(uri, mmi.mediaId), null, null);
			    loadPlaylistItems(playlistId);
			    Toast.makeText(getActivity(), mmi.getTitle()+" Removed from list", Toast.LENGTH_SHORT).show();
			    
			    return true;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and needs an arguments bundle, since getArguments() is
		// dereferenced directly.
		mediaItems = (ArrayList) getArguments().getParcelableArrayList("com.teltetix.iezvu.music.media_item_list_bundle_key");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    MusicMediaItem mmi = (MusicMediaItem) getListView().getItemAtPosition(info.position);
	    
	    // The flag picks one layout: a single remove entry, or the add-to-playlist submenu.
	    boolean wantDeleteOptionMenu = getArguments().getBoolean("com.teltetix.iezvu.music.WANT_DELETE_OPTION_MENU_BUNDLE_KEY", false);
	    if(wantDeleteOptionMenu) {
	    	menu.add(959, 6, 0, R.string.delete_playlist_menu);
	    } else {
	    	
			SubMenu subMenu = menu.addSubMenu(959, 1, 0, R.string.add_to_playlist);
			// The submenu's entries use group 959 so onContextItemSelected above recognizes them,
			// and they are tied to this track's media id.
			MediaStoreHelper.makePlaylistMenu(getActivity(), subMenu, 959, mmi.mediaId);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The row layout must contain list_item_title, or the cast result is null and getText
		// fails.
		TextView textView = (TextView) v.findViewById(R.id.list_item_title);
        
        String title = textView.getText().toString();
        Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
		

        // Passes the adapter's full list plus the tapped index, so the receiver can work with
        // neighbouring items.
        listener.onMediaItemSelected(adapter.getItems(), position);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setBackgroundColor(getResources().getColor(R.color.background_media_item_list_fragment_color));
		// Single choice mode is what lets selectItem mark one row as checked.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
}
