/*
 * A Fragment panel that drives a bound MediaPlayListService. It binds in onResume and unbinds in
 * onPause, wires play/pause, next, previous and volume controls to the service, and registers
 * itself as the service's state and playlist listener. Service callbacks update the title and play
 * button through the main-looper handler and are passed on to the host activity when it implements
 * the matching interfaces. A local playlist and index cover the time the service is unbound and
 * the saved instance state, and are pushed into the service on connect. When the arguments carry a
 * device info, it also opens a display connection and installs a LocalPlaylistPlayer.
 */
package com.teltetix.iezvu.music;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.iezvu.media.MediaPlayListService;
import com.teltetix.media.item.MediaItem;

import analytics.GaTracker;
import app.playlist.LocalPlaylistPlayer;
import app.playlist2.PlaylistCallback;
import mediainfo.MediaItemInfo;

import java.util.ArrayList;

public class MediaPlayerPanelFragment extends Fragment implements BackPressHandler, MediaPlayerApi.MediaPlayerStateListener, PlaylistCallback {
	/**
	 * Request the root to response click event.
	 */
	public static interface RootClickListener {
		/**
		 * Called when root view is clicked.
		 * @param v Root view.
		 */
		void onRootClicked(View v);
	}

	protected ImageButton playButton;
	protected ImageButton nextButton;
	protected ImageButton previousButton;
	protected TextView titleView;

    protected Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onPlayerConnected and not cleared on disconnect; serviceBound tells whether the
	 * service is still usable.
	 */
	protected MediaPlayListService playService;
	private boolean serviceBound;
	/**
	 * Created by startDisplay only when the arguments hold a device info. It is dropped on pause,
	 * on connection failure and on a remote disconnect request.
	 */
	private DisplayApi displayApi;

    private RootClickListener rootClickListener;
	private MediaPlayerApi.MediaPlayerStateListener playerStateListener;
	private PlaylistCallback panelListener;

	/**
	 * The local copy used while the service is unbound. It is replaced by the service's list on
	 * connect and by getPlaylist.
	 */
	private ArrayList playlist = new ArrayList<MediaItem>();
	private int currentIndex = -1;
	/**
	 * While true, the next connect pushes the local playlist and index into the service instead of
	 * adopting the service's list.
	 */
	private boolean pendingResume = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            onPlayerConnected(className, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Removes the listeners and clears the flag, but keeps the playService reference;
            // isServiceReady therefore checks both.
            playService.removeStateListener(MediaPlayerPanelFragment.this);
            playService.removePlayListListener(MediaPlayerPanelFragment.this);
            serviceBound = false;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each hook is optional; the activity receives only the callbacks for the interfaces it
        // implements.
        if (activity instanceof RootClickListener) {
        	rootClickListener = (RootClickListener)activity;
        }
        if (activity instanceof MediaPlayerApi.MediaPlayerStateListener) {
        	playerStateListener = (MediaPlayerApi.MediaPlayerStateListener)activity;
        }
        if (activity instanceof PlaylistCallback) {
        	panelListener = (PlaylistCallback)activity;
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Check latest state
        if (savedInstanceState != null) {
        	// Restores what onSaveInstanceState wrote, which is the service's list if the service
        	// was bound at that moment.
        	playlist = savedInstanceState.getParcelableArrayList(SAVED_INSTANCE_STATE_LIST_BUNDLE_KEY);
        	currentIndex = savedInstanceState.getInt(SAVED_INSTANCE_STATE_CURRENT_ITEM_BUNDLE_KEY);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(getLayout(), container, false);
		contentView.findViewById(R.id.media_player_panel_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRootClick(v);
			}
		});

		titleView = (TextView)contentView.findViewById(R.id.media_title);

		playButton = (ImageButton)contentView.findViewById(R.id.button_play_pause);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isServiceReady()) {
					// The icon changes only when the pause or resume call returns true; the pause
					// and play pairing matches mediaPlayerDidStart. From STOPPED it calls
					// setPlayMode(0), the same call setCurrentIndex makes with a position.
					if (playService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
						if (playService.pausePlayback()) {
							playButton.setImageResource(getPauseIcon());
						}
					} else if (playService.getPlaybackState() == MediaPlayerApi.State.PAUSED) {
						if (playService.resumePlayback()) {
							playButton.setImageResource(getPlayIcon());
						}
					} else if (playService.getPlaybackState() == MediaPlayerApi.State.STOPPED){
						playService.setPlayMode(0);
					}
				}
			}
		});


		nextButton = (ImageButton)contentView.findViewById(R.id.media_streaming_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next and previous do nothing until the service is ready.
				if (isServiceReady()) {
				playService.playNext();
                GaTracker.sendEvent("music", "next", getClass().toString());
				}
			}
		});

		previousButton = (ImageButton)contentView.findViewById(R.id.media_streaming_previous);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isServiceReady()) {
				playService.playPrevious();
                GaTracker.sendEvent("music", "previous", getClass().toString());
				}
			}
		});

		// Both volume buttons do nothing until the service is ready.
		contentView.findViewById(R.id.button_volume_down).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isServiceReady())
				playService.decreaseVolume();
			}
		});

		contentView.findViewById(R.id.button_volume_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isServiceReady())
				playService.increaseVolume();
			}
		});

		// The subclass hook runs last, so it receives the inflated view with the base listeners
		// already set.
		return initViews(contentView);
	}

	protected View initViews(View contentView) {
		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Listeners are removed and the service unbound before the display is disconnected.
		unbindPlayService();

		if (displayApi != null) {
            displayApi.disconnect();
            displayApi = null;
        }

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starting the service before binding keeps it alive after onPause unbinds. The bind then
		// delivers onPlayerConnected through serviceConnection.
		Intent intent = new Intent(getActivity(), MediaPlayListService.class);
		// Keep service on background.
        getActivity().startService(intent);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private static final String SAVED_INSTANCE_STATE_LIST_BUNDLE_KEY = "musicmediaplayer.SAVED_INSTANCE_STATE_LIST_BUNDLE_KEY";
	private static final String SAVED_INSTANCE_STATE_CURRENT_ITEM_BUNDLE_KEY = "musicmediaplayer.SAVED_INSTANCE_STATE_CURRENT_ITEM_BUNDLE_KEY";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The service's list is preferred when bound. The index is always currentIndex, which
		// onItemSelected and setCurrentIndex keep current.
		ArrayList list = playlist;
		int index = currentIndex;
		if (serviceBound) {
			if (playService.getPlayList() != null) {
				list = playService.getPlayList();
				index = currentIndex;
			}
		}
		outState.putParcelableArrayList(SAVED_INSTANCE_STATE_LIST_BUNDLE_KEY, list);
		outState.putInt(SAVED_INSTANCE_STATE_CURRENT_ITEM_BUNDLE_KEY, index);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Playback is stopped and released only while bound; after that the service is unbound and
	 * then stopped, so it does not keep running.
	 */
	public void stopPlayback() {
		if (isServiceReady()) {
			playService.stopPlayback();
			playService.releasePlayer(null);
		}
        unbindPlayService();
        Intent svcIntent = new Intent(getActivity(), MediaPlayListService.class);
        getActivity().stopService(svcIntent);
	}

	/**
	 * Takes this panel's listeners off the bound service and unbinds it.
	 */
	private void unbindPlayService() {
		if (serviceBound) {
			playService.removeStateListener(MediaPlayerPanelFragment.this);
			playService.removePlayListListener(MediaPlayerPanelFragment.this);
			getActivity().unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Both checks are needed because playService stays set after an unbind or disconnect.
	 */
	public boolean isServiceReady() {
		return playService != null && serviceBound;
	}

	public int getCurrentIndex() {
		if (serviceBound) {
			// While bound, the service's getVolume value is used as the current index.
			return playService.getVolume();
		} else {
			return currentIndex;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns false, so the back press is never consumed here.
		return false;
	}

	@Override
	public void onPlaybackEnd() {

		// Forwarded only while the fragment is added to an activity.
		if (isAdded()) {
			if (panelListener != null)
			panelListener.onPlaybackEnd();
		}
	}

	@Override
	public void onItemSelected(MediaItem info, int position) {
		updateTitle();
		// The title is read from the service, not from currentIndex, so this order does not affect
		// it.
		this.currentIndex = position;
	}

	@Override
	public void onItemsChanged() {
		if (panelListener != null)
		panelListener.onItemsChanged();
	}

	@Override
	public void onSourceChanged(MediaItemInfo info) {

	}

    public ArrayList getPlaylist() {
		// When bound, the local copy is refreshed from the service before it is returned.
		if (serviceBound) {
			this.playlist = playService.getPlayList();
		}
		return this.playlist;
    }

    /**
     * When unbound, the values are only stored; pendingResume stays set so onPlayerConnected
     * applies them. When bound and pending, a missing player first restarts the display, which can
     * install a player. Then the list and index are pushed and the flag is cleared.
     */
    public void updatePlaylist(ArrayList playlist, int currentIndex, boolean pendingResume) {
    	this.playlist = playlist;
    	this.currentIndex = currentIndex;
    	this.pendingResume = pendingResume;
    	if (serviceBound && pendingResume) {
			if (playService.getPlayer() == null) {
				if (displayApi != null) {
					displayApi.disconnect();
				}
				displayApi = null;
				startDisplay();
			}
    		playService.setPlayList(this.playlist);
    		this.pendingResume = false;
    		setCurrentIndex(currentIndex);
    		updateTitle();
    	}
    }

	protected int getLayout() {
		return R.layout.media_player_panel;
	}

	/**
	 * Returns true for either volume key even when the service is not ready, so the key is treated
	 * as handled; any other key returns false.
	 */
	public boolean onVolumeKey(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			if (isServiceReady()) {
				playService.decreaseVolume();
				GaTracker.sendEvent("music", "volume_down", getClass().toString());
			}
			return true;
		} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			if (isServiceReady()) {
				playService.increaseVolume();
				GaTracker.sendEvent("music", "volume_up", getClass().toString());
			}
			return true;
		}
		return false;
	}

	protected void onRootClick(View v) {
		if (rootClickListener != null)
			rootClickListener.onRootClicked(v);
	}

	@Override
	public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int errorCode, String errorMessage) {
		if (playerStateListener != null) {
			playerStateListener.mediaPlayerDidFailed(mediaPlayerApi, errorCode, errorMessage);
		}
	}

	@Override
	public void mediaPlayerDidStart(final MediaPlayerApi mediaPlayerApi) {
		// The icon change goes through the main-looper handler, while forwarding to the host
		// happens right away on the calling thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (playButton != null) {
					if (mediaPlayerApi.getState() == MediaPlayerApi.State.PLAYING) {
						playButton.setImageResource(getPlayIcon());
					} else {
						playButton.setImageResource(getPauseIcon());
					}
				}
			}
		});
		if (playerStateListener != null) {
			playerStateListener.mediaPlayerDidStart(mediaPlayerApi);
		}
	}

	protected int getPlayIcon() {
		return R.drawable.ic_media_pannel_play;
	}

	protected int getPauseIcon() {
		return R.drawable.ic_media_pannel_pause;
	}

	@Override
	public void mediaPlayerDidStop(MediaPlayerApi mediaPlayerApi, MediaPlayerApi.Cause cause) {
		// A null player with a REMOTE cause only shows "No Title"; it is neither forwarded nor
		// does it change the icon.
		if (mediaPlayerApi == null && cause == MediaPlayerApi.Cause.REMOTE) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showNoTitle();
				}
			});
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (playButton != null) {
					playButton.setImageResource(getPauseIcon());
				}
			}
		});
		if (playerStateListener != null) {
			playerStateListener.mediaPlayerDidStop(mediaPlayerApi, cause);
		}
	}

	protected void updateTitle() {
		if (serviceBound) {
			// An empty service list leaves the title unchanged.
			if (playService.getPlayList().size() == 0) return;
			ArrayList<MediaItem> mediaList = playService.getPlayList();
			titleView.setText(mediaList.get(playService.getVolume()).getTitle());
        }
	}

	private void showNoTitle() {
		titleView.setText("No Title");
	}


	@Override
	public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, long durationMillis) {
		if (playerStateListener != null) {
			playerStateListener.mediaPlayerDurationIsReady(mediaPlayerApi, durationMillis);
		}
	}

	@Override
	public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerApi, long millis) {
		if (playerStateListener != null) {
			playerStateListener.mediaPlayerTimeDidChange(mediaPlayerApi, millis);
		}
	}

	/**
	 * The display is started before serviceBound is set. An empty service list, or any service
	 * list while an update is pending, is filled from the local copy; otherwise the service list
	 * replaces it.
	 */
	protected void onPlayerConnected(ComponentName name, IBinder service) {
		MediaPlayListService.LocalBinder binder = (MediaPlayListService.LocalBinder) service;
		playService = binder.getService();
		// startDisplay needs playService set first, because it returns without doing anything
		// while the service is null.
		startDisplay();
		serviceBound = true;
		playService.addPlayListListener(MediaPlayerPanelFragment.this);
		playService.addStateListener(MediaPlayerPanelFragment.this);
		ArrayList list = playService.getPlayList();
		// Adopting a non-empty service list also calls onPlaybackEnd, which tells the host through
		// panelListener when the fragment is added.
		if (!pendingResume && list != null && !list.isEmpty()) {
			playlist = list;
			onPlaybackEnd();
			updateTitle();
		} else {
			playService.setPlayList(playlist);
		}
		// The stored index is applied after the list push. The flag is not cleared here, so a
		// later connect that is still pending pushes the local list again.
		if (pendingResume) {
			setCurrentIndex(currentIndex);
			updateTitle();
		}
		// The play button is matched to the service's current state on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (playButton != null && isServiceReady()) {
					if (playService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
						playButton.setImageResource(getPlayIcon());
					} else {
						playButton.setImageResource(getPauseIcon());
					}
				}
			}
		});
	}

	/**
	 * When unbound, only the field changes; onPlayerConnected sends it to the service only if
	 * pendingResume is set.
	 */
	public void setCurrentIndex(int position) {
		this.currentIndex = position;
		if (serviceBound) {
			playService.setPlayMode(position);
			updateTitle();
		}
	}

	/**
	 * Does nothing when a display already exists, when the service is unset, or when the arguments
	 * lack "musicmediaplayer.device_info". getArguments must not be null here.
	 */
	private void startDisplay() {
		if (displayApi == null) {
			if (playService != null) {
				DeviceInfo deviceInfo = getArguments().getParcelable("musicmediaplayer.device_info");
				if (deviceInfo != null) {
	
					// On failure, the display is dropped at once, while the stack trace and the
					// playback stop run on the main thread.
					final ConnectionManager connectionManager = new ConnectionManager() {
						@Override
						public void onConnectionFailed(Api api, final Exception exception) {
							if (displayApi != null) {
								displayApi.disconnect();
								displayApi = null;
							}
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									exception.printStackTrace();
									playService.stopPlayback();
								}
							});
						}
					};
					DisplayApiBuilder apiBuilder = new DisplayApiBuilder(MiteNorSdk.getSharedSdk(), deviceInfo);
					displayApi = (DisplayApi)apiBuilder.setDisplayListener(new DisplayApi.DisplayListener() {
	
						@Override
						public void remoteRequestToStartDisplaying(DisplayApi displayApi, int positionInSecond, int timeoutInSecond) {
								// Nothing
						}
	
						@Override
						public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
							playService.stopPlayback();
						}
	
						@Override
						public void remoteRequestToDisconnect(DisplayApi displayApi) {
							// Acts on the fragment's field rather than the callback's parameter,
							// so the field is cleared.
							if (MediaPlayerPanelFragment.this.displayApi != null) {
								MediaPlayerPanelFragment.this.displayApi.disconnect();
								MediaPlayerPanelFragment.this.displayApi = null;
							}
							// Stops and releases playback, unbinds and stops the service, and then
							// finishes the host activity.
							stopPlayback();
							getActivity().finish();
						}
	
						@Override
						public void roleDidChange(DisplayApi displayApi, DisplayApi.Role newRole) {
	
						}
	
						@Override
						public void positionDidChange(DisplayApi displayApi, int positionInSeconds, int timeoutInSeconds) {
	
						}
					}).setConnectionManager(connectionManager).build();
					// connect is called only if build returned a display.
					if (displayApi != null) {
						displayApi.connect();
					}
					// An existing player is kept only when it is already a LocalPlaylistPlayer. A
					// new one shares the same connectionManager, so its failures also drop the
					// display and stop playback.
					if (playService.getPlayer() == null || !(playService.getPlayer() instanceof LocalPlaylistPlayer)) {
						playService.setPlayer(new LocalPlaylistPlayer(getActivity(), deviceInfo, connectionManager));
					}
				}
			}
		}
	}
}
