/*
 * Lists the device's audio playlists from the MediaStore and lets the user open, delete or rename
 * one. refresh runs an asynchronous query and, on completion, turns each playlist into a
 * MusicMediaItem that carries only its id and name, then installs a new adapter. The list is
 * refreshed on attach, after a delete, and when the rename screen (request 5) returns. Tapping a
 * playlist reads its members and hands them, with the playlist id in a Bundle, to the host's
 * PlaylistSelectionListener.
 */
package com.teltetix.iezvu.music.playlist;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.music.RefreshListFragment;
import com.teltetix.iezvu.music.activity.RenamePlaylist;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.MusicMediaItem;

import java.util.ArrayList;

import k4.PlaylistSelectionListener;

import l4.MusicItemAdapter;
import m4.MediaStoreHelper;

public class PlayListFragment extends RefreshListFragment {

	private PlaylistSelectionListener listener;
	@Override
	public void refresh(final Context context) {
        ContentResolver resolver = context.getContentResolver();
        AsyncQueryHandler asyncQuery = new AsyncQueryHandler(resolver) {
        	@Override
        	protected void onQueryComplete(int token, Object cookie, Cursor cursor) 
            {
            	// getColumnIndexOrThrow throws IllegalArgumentException if the column is missing.
            	int column_id = cursor.getColumnIndexOrThrow("_id");
        		int column_name = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
        		
        		ArrayList mediaItems = new ArrayList();
        		
        		int i = 0;
        		// A fresh cursor starts before the first row, so moveToNext visits every row; an
        		// empty result gives an empty list.
        		while (cursor.moveToNext()) {
        			String name = cursor.getString(column_name);
        			long id = cursor.getLong(column_id);
        			// The playlist id goes into mediaId and the name into the title; artist and
        			// album are empty and size is -1.
        			mediaItems.add(new MusicMediaItem(
        					Integer.toString(i++), id, name, "", "", -1L, -1, ""));
        		}
        		cursor.close();
        		
	    		MusicItemAdapter adapter = new MusicItemAdapter(context, mediaItems);
	    		PlayListFragment.this.setListAdapter(adapter);
	    		// When called from onAttach the view may not exist yet; the adapter set above is
	    		// kept and shown once the list view is built.
	    		if (getView() != null) {
	    			getListView().deferNotifyDataSetChanged();
	    		}
            }
        };
        
        MediaStoreHelper.queryPlaylists(context, asyncQuery, null);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// request 5 is the rename playlist screen
		if (requestCode == 5) {
			refresh(getActivity());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The refresh starts before the listener is stored; its result arrives later through the
		// query handler.
		refresh(activity);
		listener = (PlaylistSelectionListener)activity;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// group 956: delete playlist (4), rename playlist (5)
		if (item.getGroupId() == 956) {
			// Both actions act on the playlist at the long-pressed row.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    MusicMediaItem mmi = (MusicMediaItem) getListView().getItemAtPosition(info.position);
			switch (item.getItemId() ){
			case 4:
			    // Deletes the playlist row by id, then refresh reloads the list without it.
			    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mmi.mediaId);
			    getActivity().getContentResolver().delete(uri, null, null);
			    Toast.makeText(getActivity(), R.string.playlist_deleted_message, Toast.LENGTH_SHORT).show();
			    refresh(getActivity());
		        
			    return true;
			    
			case 5:
				final Intent intent = new Intent();
				intent.setClass(this.getActivity(), RenamePlaylist.class);
				// RenamePlaylist gets the playlist id under the "rename" extra.
				intent.putExtra("rename", mmi.mediaId);		// pass the id of the playlist to rename
			    startActivityForResult(intent, 5);
			    
		        return true;
			}
			// Any other id in group 956 is consumed without action.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		MediaItem mi = (MediaItem) getListView().getItemAtPosition(info.position);
		
	    // Group 956 lets onContextItemSelected tell these items apart from context items of other
	    // fragments, which use other group ids.
	    menu.add(956, 4, 0, R.string.delete_playlist_menu);
	    menu.add(956, 5, 0, R.string.rename_playlist_menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		TextView textView = (TextView) v.findViewById(R.id.list_item_title);
        
        String title = textView.getText().toString();
        Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
		
        // The adapter item at the tapped position holds the playlist id in mediaId.
        MusicMediaItem mi = (MusicMediaItem) getListAdapter().getItem(position);
	        
	    
	    // Member columns are read in the same order as in MediaItemListFragment.loadPlaylistItems:
	    // id, title, data, artist, album, size.
	    Cursor cursor = MediaStoreHelper.queryPlaylistMembers(getActivity(), mi.mediaId);
	    
	    
	    ArrayList mediaItems = new ArrayList();
	    		
		if (cursor != null && cursor.moveToFirst()) {
			int i = 0;
			do {
				long id2 = cursor.getLong(0);
				String title2 = cursor.getString(1);
				String data = cursor.getString(2);
				String artist = cursor.getString(3);
				String album = cursor.getString(4);
				long size = cursor.getLong(5);
				mediaItems.add(new MusicMediaItem(
						Integer.toString(i++), id2, title2, artist, album, size, -1, data));
						
			
			} while (cursor.moveToNext());
		}
		
		if(cursor != null)
			cursor.close();

		Bundle bundle = new Bundle();
		// The playlist id travels in the Bundle alongside the member list.
		bundle.putLong("com.teltetix.iezvu.music.playlist.onlistchoose.id_bundle_key", mi.mediaId);
		listener.onPlaylistSelected(this, mediaItems, bundle);

	}
	
 
}
