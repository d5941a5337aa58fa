/*
 * Hosts a FullPageMediaPlayerFragment in R.id.music_player and swaps list fragments in
 * R.id.music_list. The list fragments report choices back through the two selection interfaces: a
 * chosen track list goes to the player, and a chosen playlist opens its tracks on the back stack.
 * The tab buttons replace the list, and volume keys reach the player first.
 */
package com.teltetix.iezvu.music;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;

import com.teltetix.iezvu.music.musicitemlist.MediaItemListFragment;
import com.teltetix.iezvu.music.playlist.PlayListFragment;
import com.teltetix.iezvu.music.tracklist.TrackListFragment;
import com.teltetix.mitenor.R;

import java.util.ArrayList;

import k4.MediaItemSelectionListener;
import k4.PlaylistSelectionListener;

/**
 * The music tile's screen: the player of the device ("device_info") above the phone's tracks or
 * playlists; a picked track plays on the device with the tracks of its list after it.
 */
public class MusicActivity extends Activity implements MediaItemSelectionListener, PlaylistSelectionListener {
    /**
     * Found again in onCreate after recreation, because the framework restores the fragments
     * itself.
     */
    private FullPageMediaPlayerFragment player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music);
        // Fragments are added only on a first start; after recreation they already exist, and
        // adding them again would stack duplicates.
        if (savedInstanceState == null) {
            player = new FullPageMediaPlayerFragment();
            Bundle arguments = new Bundle();
            // The extra is copied under the key the player fragment is given. It is null when the
            // intent has none.
            arguments.putParcelable("musicmediaplayer.device_info", getIntent().getParcelableExtra("device_info"));
            player.setArguments(arguments);
            getFragmentManager().beginTransaction().add(R.id.music_player, player)
                    .add(R.id.music_list, new TrackListFragment()).commit();
        } else {
            player = (FullPageMediaPlayerFragment) getFragmentManager().findFragmentById(R.id.music_player);
        }
        findViewById(R.id.music_tracks).setOnClickListener(v -> showList(new TrackListFragment()));
        findViewById(R.id.music_playlists).setOnClickListener(v -> showList(new PlayListFragment()));
    }

    private void showList(Fragment list) {
        // Pops a playlist's track list first, so switching tabs leaves no stale entry for Back to
        // return to.
        getFragmentManager().popBackStack();
        getFragmentManager().beginTransaction().replace(R.id.music_list, list).commit();
    }

    @Override
    public void onMediaItemSelected(ArrayList items, int position) {
        // The whole list and the tapped position go to the player, so the tracks after it follow
        // in order. For example, tapping the third of ten tracks passes position 2.
        player.updatePlaylist(items, position, true);
    }

    /**
     * The playlist's tracks, which can be taken out of it; Back shows the playlists again.
     */
    @Override
    public void onPlaylistSelected(Fragment fragment, ArrayList items, Bundle bundle) {
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("com.teltetix.iezvu.music.media_item_list_bundle_key", items);
        // The playlist id comes from the list fragment's bundle, and is 0 when that key is absent.
        // The boolean below asks the track list for its delete option menu.
        arguments.putLong("com.teltetix.iezvu.music.playlist_mode_id_budnle_key",
                bundle.getLong("com.teltetix.iezvu.music.playlist.onlistchoose.id_bundle_key"));
        arguments.putBoolean("com.teltetix.iezvu.music.WANT_DELETE_OPTION_MENU_BUNDLE_KEY", true);
        MediaItemListFragment tracks = new MediaItemListFragment();
        tracks.setArguments(arguments);
        // addToBackStack lets Back undo this replace and bring the playlists back.
        getFragmentManager().beginTransaction().replace(R.id.music_list, tracks).addToBackStack(null).commit();
    }

    /**
     * From a playlist's tracks, back to the playlists.
     */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The player handles volume keys first; when it does not consume a key, normal key
        // handling runs.
        return player.onVolumeKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
