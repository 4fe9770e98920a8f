/*
 * Plays a fixed audio playlist and shows it as a track list with transport controls, a seek bar,
 * shuffle and repeat indicators and a per-track context menu. The playlist is either built here
 * from resource arrays or, when those tracks can be expanded, obtained from the playlist manager
 * service, whose answer comes back as a local broadcast to PlaylistManagerReceiver. Playback runs
 * in a bound AudioService: commands go out as service intents, and state comes back through
 * AudioServiceReceiver broadcasts and a once-a-second progress runnable. Both of these touch the
 * controls only while the service holds a list that isSameAs this activity's playlist. A bound
 * AudioCacheService is reconciled with the playlist by CacheSyncTask and handles downloads.
 * Services and receivers are bound and registered in onStart and released in onStop, and
 * audioService and audioCacheService stay null until their connection callbacks set them.
 */
package com.lorvedex.maherzain;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener; refreshAdapter passes this instance to the TrackListAdapter in all three roles.
 */
public class Audio526200 extends AndromoActivity
		implements
			View.OnClickListener,
			TrackListAdapter.OnTrackClickListener,
			TrackListAdapter.OnTrackMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts from the service to the controls. A broadcast is dropped unless
	 * the service is playing this activity's playlist, so playback of another list never moves
	 * this seek bar or changes this title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			// The state extra carries an enum constant name, and PlaybackState.valueOf throws on a
			// null or unrecognised name. After the switch, every state change redraws the list so
			// its rows can follow the new state.
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra(EXTRA_STATE);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
					// A track is loading: its title comes from the service, the pause button
					// shows, any blinking stops, and the position display goes back to the start.
					case Preparing : {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					// Stopping resets progress and clears the title, but only when the title is
					// not the no-track placeholder, so the placeholder survives a stop.
					case Stopped : {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing : {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused keeps the pause state but starts progressBlinker, which toggles the
					// current-time view on each tick. The other states call stopBlinking, which
					// leaves the time visible again.
					case Paused : {
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					}
					default : {
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// The position extra is in the same units as the seek bar's max, which
				// refreshPlaybackUi takes from getDuration. A missing extra reads as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTimeOf(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing now-playing text falls back to the no-track string.
				// Otherwise, when the service is stopped and the title already shows something
				// other than that placeholder, the title is cleared rather than replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (BROADCAST_ERROR.equals(action)) {
				// An error broadcast puts its message in the title; a broadcast without a message
				// leaves the title unchanged.
				String errorMessage = intent
						.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's entry for each playlist item in line with
	 * the files on disk and with what the player is doing, then redraws the list if any entry was
	 * rewritten. Its activity field must be set before execute, as cacheConnection does. The pass
	 * reads the activity's playlist and both services directly, and onStop cancels it with
	 * cancel(true).
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio526200 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// changed records whether any cache entry was rewritten; onPostExecute refreshes the
			// adapter only when it is true.
			boolean changed = false;
			// Without both a playlist and a bound cache service there is nothing to reconcile, and
			// the task returns false.
			if (activity.playlist == null
					|| activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			} else {
				// When caching is disabled, every cached file is treated as missing. Flagged
				// entries are then unflagged and DOWNLOADED entries are reset to READY.
				boolean isCacheEnabled = NetworkState.isCacheEnabled();
				// isQueueEnabled decides whether entries in the QUEUED state have their download
				// started during this pass.
				boolean isQueueEnabled = NetworkState.isDownloadEnabled();
				if (activity.audioService != null) {
					// playerItem is the service's current item only when the service holds this
					// same playlist; otherwise each item is compared with AudioItem.empty().
					// isCurrent is used below both to demote stale play marks and to set the live
					// status.
					boolean playlistIsPlaying = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem playerItem;
					if (playlistIsPlaying) {
						playerItem = activity.audioService.getCurrentItem();
					} else {
						playerItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled before each item, so the cancel(true) in onStop
					// ends the pass between items rather than at the end of the list.
					for (int trackIndex = 0; trackIndex < trackCount
							&& !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist
								.getItem(trackIndex);
						if (item != null) {
							String itemUrl = item.uri;
							boolean isCurrent = item.isSame(playerItem);
							if (activity.audioCacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemUrl);
								// An entry marked downloaded whose file no longer exists loses its
								// flag, which counts as a change. An entry whose file is present
								// is left alone.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (isCacheEnabled
											&& activity
													.isCachedFile(cacheItem.path)) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(
												itemUrl, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState cacheItemState = cacheItem.state;
									// A DOWNLOADED entry becomes flagged when its file exists and
									// goes back to READY when it does not. Either way it counts as
									// a change.
									if (cacheItemState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (isCacheEnabled
												&& activity
														.isCachedFile(cacheItem.path)) {
											fileExists = true;
										}
										if (fileExists) {
											activity.audioCacheService
													.setItemFlag(itemUrl, true);
										} else {
											activity.audioCacheService
													.setItemStatus(itemUrl,
															CacheItem.CacheState.READY);
										}
										changed = true;
									}
								}
								// After the file checks, QUEUED entries start downloading when
								// downloads are enabled, but only for playable, non-live items. A
								// PLAYING or STREAMING mark on any item other than the service's
								// current item from this list is demoted to STOPPED.
								CacheItem.CacheState itemState = cacheItem.state;
								if (isQueueEnabled
										&& itemState == CacheItem.CacheState.QUEUED) {
									if (item.isPlayable()
											&& !item.source.isLive()) {
										activity.audioCacheService
												.startDownload(item.uri);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING) {
									if (!playlistIsPlaying || !isCurrent) {
										activity.audioCacheService
												.setItemStatus(itemUrl,
														CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item then takes the live player status:
							// STREAMING or PLAYING while playing, and PAUSED when paused. In any
							// other player state the item keeps the status set above.
							if (playlistIsPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemStatus(itemUrl,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setItemStatus(itemUrl,
														CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(
											itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player bound, only the file checks run: no downloads start and no
					// play status changes. changed is set for each cached item that reaches the
					// end of the body, while the continue statements skip items that need no
					// update, such as a flagged entry whose file exists.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount
							&& !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist
								.getItem(trackIndex);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.audioCacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemUrl);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (isCacheEnabled
											&& activity
													.isCachedFile(cacheItem.path)) {
										fileExists = true;
									}
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemFlag(
											itemUrl, false);
								} else {
									CacheItem.CacheState cacheItemState = cacheItem.state;
									if (cacheItemState != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean fileExists = false;
									if (isCacheEnabled
											&& activity
													.isCachedFile(cacheItem.path)) {
										fileExists = true;
									}
									if (fileExists) {
										activity.audioCacheService
												.setItemFlag(itemUrl, true);
									} else {
										activity.audioCacheService
												.setItemStatus(itemUrl,
														CacheItem.CacheState.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed because the task uses the raw AsyncTask type; onPostExecute
			// casts it back to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the pass changed something, was not cancelled, and
			// recyclerView is set.
			if (!isCancelled() && changed.booleanValue() == true
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		CacheSyncTask() {
			super();
		}
	}

	/**
	 * Handles the playlist manager's local broadcasts. LOADED and EXPANDED both take the manager's
	 * current playlist, reapply the saved shuffle and repeat modes, and hand it to the player.
	 * LOADED also saves the list and refreshes the playback controls, and EXPANDED stops the
	 * refresh animation. NOT_LOADED falls back to expanding the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistWasPlaying is computed before playlist is replaced, so it compares the
				// service with the old list. A service that has no playlist yet also counts, so
				// the new list is pushed to it below.
				boolean playlistWasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// Modes come from preferences and overwrite the ones on the loaded list, so the
				// user's last choice wins over any mode stored with the playlist.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio526200_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// adoptPlaylist gives the new list the service's current index and playback
					// state when the service holds an equivalent list, and it runs before the
					// adapter is pointed at the list.
					adoptPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Saving right after a load writes the reapplied modes back through the
					// manager, which receives the list through setCurrentPlaylist inside
					// savePlaylist.
					savePlaylist();
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState state = audioService
									.getPlaybackState();
							if (state == AudioService.PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expandPlaylist, whose result arrives later as
				// PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistWasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio526200_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			} else if ("com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws on an unknown status name. Only
					// ERROR_EXPANDING has an effect, stopping the refresh animation; load and save
					// errors are ignored here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING : {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING :
						case ERROR_SAVING :
						default : {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcast actions and extras exchanged with the playback service over LocalBroadcastManager.
	 * onStart registers one receiver for these five actions.
	 */
	private static final String BROADCAST_ERROR = "com.lorvedex.maherzain.broadcast.ERROR";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.lorvedex.maherzain.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_STATE_CHANGED = "com.lorvedex.maherzain.broadcast.STATE_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.lorvedex.maherzain.broadcast.TRACK_CHANGED";
	private static final String EXTRA_ERROR_MESSAGE = "com.lorvedex.maherzain.extra.ERROR_MESSAGE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_PLAYER_TYPE = "com.lorvedex.maherzain.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.lorvedex.maherzain.extra.SEEK_POSITION";
	private static final String EXTRA_STATE = "com.lorvedex.maherzain.extra.STATE";
	/**
	 * Shuffle and repeat modes are kept in this named preferences file, while the list scroll
	 * position and playback state go to the activity's own getPreferences file in
	 * savePlaybackState.
	 */
	private static final String PREFS_NAME = "com.lorvedex.maherzain.AudioActivity";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYBACK_STATE = "playerState";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static boolean sEnabled = true;
	private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
	/**
	 * accentColor stays -1 until onCreate asks AppInfo for it. It is later passed to
	 * AppInfo.getTitle when share text falls back to the app title.
	 */
	int accentColor = -1;
	/**
	 * Tints for the controls, both replaced in applyToolbarColors. The shuffle and repeat
	 * indicators take activeColor when their mode is on and inactiveColor when it is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private int displayRotationValue = -1;
	private final Handler handler = new Handler();
	/**
	 * On connect, takes the service from the binder, syncs the controls with it, and reconciles
	 * playlists before any pending auto-play runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();

			serviceBound = true;
			refreshPlaybackUi();
			// A paused service that is playing this list gets the blinking time back after a
			// rebind, matching what AudioServiceReceiver does on a Paused broadcast.
			boolean playbackPaused = audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
			if (playbackPaused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with an empty list receives this one. A service holding an equivalent
				// list (isSameAs) keeps its instance, and the activity and adapter switch to it so
				// all three share one object. A different, non-empty service list is left
				// untouched. Every place in this activity that gives the service a playlist also
				// resets startIndex to 0.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView
							.getAdapter();
					if (trackListAdapter != null) {
						trackListAdapter.setPlaylist(servicePlaylist);
					}
				}
				// A track asked for by the launching intent takes priority over pending auto-play.
				// Both are cleared once used so they fire only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Disconnection only clears the flag; audioService keeps its last reference until
		// onDestroy sets it to null.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * autoPlayPending asks for track 0. autoPlayTrack is the index from the launching intent's
	 * AutoPlayTrack extra, or -1 for none, and takes priority. Both are consumed once, either in
	 * the service connection or in refreshAdapter.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Once the cache service is bound, it is pointed at the shared cache file, this screen's own
	 * cache file is merged into it, and a fresh CacheSyncTask reconciles it with the playlist.
	 * onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference
					.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService
					.mergeCache("Audio526200" + "_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio526200.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}

	};
	private View trackInfoView;
	/**
	 * State of the track info dialog. It is kept in fields so that onPrepareDialog can fill the
	 * dialog and onSaveInstanceState can carry it across a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * trackInfoItem is the item whose info is being fetched. It is set before the progress dialog
	 * shows and cleared when the result is shown or the fetch is cancelled or fails. A non-null
	 * value in the saved bundle tells onCreate that a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * statusText mirrors the last text passed to setTrackTitle. The broadcast handlers compare it
	 * with the no-track placeholder, and it is saved in and restored from the bundle.
	 */
	private String statusText;
	TrackInfoTask infoLoadTask;
	/**
	 * lastBadHtml holds the value from the last failed stream metadata fetch. A live item whose
	 * uri equals it skips the fetch in onPrepareDialog, and only basic info is shown.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * refreshMenuItem is the refresh action found in onCreateOptionsMenu. While it is null,
	 * updateRefreshMenu only sets refreshAnimating, so the animation starts once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private CacheServiceBinding cacheBinding;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private Toast toast;
	private Playlist playlist;
	/**
	 * needRefresh keeps the refresh menu item. It is set only for expandable playlists and is
	 * saved in the bundle.
	 */
	private boolean needRefresh;
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;
	private static final String BUNDLE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Max ages for loadPlaylist: one day normally, and zero when onCreate restores an activity
	 * with track info showing or still being fetched.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
	private static final long ZERO = 0L;
	private boolean blinkVisible = false;
	/**
	 * Each tick of the Blinker flips the current-time view between visible and invisible, so
	 * paused playback shows a flashing time. stopBlinking stops the ticks and leaves the view
	 * visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});
	// Advances the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 still goes to the seek bar, but the time label shows 0:00
					// instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTimeOf(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The updater reposts itself only while the service is playing, so pausing or
					// stopping ends the loop. refreshPlaybackUi posts it again when playback is
					// running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private int toolbarColor;
	/**
	 * serviceBinding is set when a bind is requested and is cleared together with serviceBound in
	 * onStop, so onStart does not request a second bind while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	boolean showingTrackInfo;
	/**
	 * playItemType is reread from PodcastPreferences in each onStart. DOWNLOAD_FIRST adds the
	 * download entries to the track context menu.
	 */
	private PlayerType playItemType = PlayerType.STREAM;

	/**
	 * Switches for the optional context menu entries and the share action. All start true, and
	 * none is reassigned in this class.
	 */
	private boolean showAlarmOption = true;
	private boolean showNotificationOption = true;
	private boolean showRingtoneOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canChange = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canChange = Settings.System.canWrite(this);
		}
		return canChange;
	}

	/**
	 * Builds share text from an item's metadata. With a title, the text is the title, then any of
	 * artist, album and year in parentheses separated by commas, then the uri when showsUri is
	 * true. For example, title Song, artist Band and album Live give "Song (Band, Live)". Without
	 * a title the uri is used alone. The description goes through the listening_to string even
	 * when it is empty.
	 */
	private String buildTrackDescription(AudioItem ai) {
		String description = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				description = title;
				// Separators follow the first field present: with no artist the album leads, and
				// with neither artist nor album the year stands alone inside the parentheses.
				if (haveArtist || haveAlbum || haveYear) {
					description = title + " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveAlbum) {
						description += album;
						if (haveYear) {
							description += ", " + year;
						}
					} else {
						description += year;
					}
					description += ")";
				}
				// showsUri appends the uri after a space.
				if (ai.showsUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += ai.uri;
				}
			} else {
				String url = ai.uri;
				if (url != null && url.length() > 0) {
					description = ai.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * ringtoneType here is the menu code 1, 2 or 3 (ringtone, notification, alarm), not a
	 * RingtoneManager constant, and it doubles as the permission request code, so
	 * onRequestPermissionsResult maps the same codes. pendingType and pendingIndex keep the
	 * request alive across the permission dialog and are reset to -1 once it completes or is
	 * refused.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		pendingType = ringtoneType;
		pendingIndex = itemIndex;
		String requiredPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permissionCheck = ContextCompat.checkSelfPermission(
				this, requiredPermission);
		int permissionState = PackageManager.PERMISSION_GRANTED;
		// Without storage permission there are two paths. If Android says a rationale is due, the
		// user is asked first and the permission is requested only on OK; otherwise it is
		// requested directly. Either way the method returns, and the work resumes in
		// onRequestPermissionsResult.
		if (permissionCheck != permissionState) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							requiredPermission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
							// Any answer other than OK drops the pending request.
							case DialogInterface.BUTTON_POSITIVE : {
								ActivityCompat.requestPermissions(
										Audio526200.this,
										new String[]{requiredPermission},
										pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE : {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							default :
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(message,
						listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{requiredPermission}, ringtoneType);
			return;
		}
		// With the permission already held, the menu code maps directly to RingtoneManager's type
		// constant, and the pending request is cleared.
		switch (ringtoneType) {
			case 1 : {
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2 : {
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3 : {
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default :
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the stored JSON playlist. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and maxAgeMilliseconds is
	 * passed through for the manager to apply.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		String action = "com.lorvedex.maherzain.Audio526200.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, this,
				Audio526200_PlaylistManager.class);
		intent.putExtra(
				"com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526200_playlist.json");
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Called by the metadata listeners. The fetch state is cleared at once; the dialog work is
	 * posted to handler, which was created on the main thread with the activity. That posted work
	 * removes the progress dialog, fills the track info fields and shows DLG_TRACK_INFO, whose
	 * content onPrepareDialog fills.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamInfo streamInfo) {
		infoLoadTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio526200.this.removeDialog(DLG_GETTING_TRACK_INFO);

					String eol = System.getProperty("line.separator");
					// Without stream info, the title is the item title and the stream section
					// stays empty, which hides it. With info, a non-empty stream title goes below
					// the item title after a blank line, and the details are one line each: online
					// or offline status, current and total listeners, peak, maximum and bitrate.
					if (streamInfo == null || streamInfo == StreamInfo.none()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (streamInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol
									+ streamInfo.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String details = getString(streamInfo.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + eol;
						details += getString(R.string.metadata_current_listeners,
										Integer.valueOf(streamInfo.currentListeners),
										Integer.valueOf(streamInfo.totalListeners))
								+ eol;
						details += getString(R.string.metadata_peak_listeners,
										Integer.valueOf(streamInfo.peakListeners))
								+ eol;
						details += getString(R.string.metadata_max_listeners,
										Integer.valueOf(streamInfo.maxListeners))
								+ eol;
						details += getString(R.string.metadata_bitrate,
								Integer.valueOf(streamInfo.bitrate));
						trackInfoShoutcast = details;
					}
					// This path always blanks artist, album and year, so onPrepareDialog hides
					// those three sections for it.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with activeColor. SEQUENTIAL and any other value
	 * reset the shuffle icon and tint it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL : {
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE : {
					color = activeColor;
					break;
				}
				default : {
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on both this playlist and the service's playlist. When shuffle turns on, this
	 * list is shuffled, and the service list is shuffled only if its order now differs from this
	 * list's, so a list shared by both is not shuffled twice. The mode is saved under
	 * PREF_PLAYLIST_MODE, which loadShuffleMode reads back.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
			String message) {
		final Playlist currentPlaylist = playlist;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		final Playlist shufflePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (shufflePlaylist != null) {
			shufflePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleNeeded = currentPlaylist != null ? !shufflePlaylist
						.isSameOrder(currentPlaylist) : true;
				if (shuffleNeeded) {
					shufflePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF both show the plain repeat icon and
	 * differ only in tint: ALL_TRACKS ends with activeColor, and OFF uses inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatValue) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatValue) {
				case ONE_TRACK : {
					Resources resources = getResources();
					Drawable drawable = resources
							.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatView.setImageDrawable(drawable);
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS : {
					Resources resources = getResources();
					Drawable drawable = resources
							.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(drawable);
					int colorResId = R.attr.colorPrimary;
					int color = ThemeUtils
							.getAttrColor(this, colorResId);
					repeatView.setColorFilter(color);
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF :
				default : {
					Resources resources = getResources();
					Drawable drawable = resources
							.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(drawable);
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through its own setRepeatMode rather than through
	 * the service's playlist, then to this playlist, the indicator and PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatValue,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatValue);
		}
		final Playlist currentPlaylist = playlist;
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatValue;
		}
		updateRepeatIndicator(repeatValue);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatValue.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Cancelling
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel,
						buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only while playback is active and the
	 * service is playing this activity's playlist. Buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playbackActive) {
		boolean isPlayingCurrentList = playbackActive
				&& isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentList)
				playButton.setVisibility(View.GONE);
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentList)
				pauseButton.setVisibility(View.VISIBLE);
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A path counts as cached only while the cache service is bound and the file exists. A null or
	 * empty path is never cached.
	 */
	private boolean isCachedFile(String fileName) {
		boolean result = false;
		if (audioCacheService != null) {
			if (fileName != null && fileName.length() > 0) {
				File audioFile = new File(
						fileName);
				result = audioFile.exists();
			}
		}
		return result;
	}

	/**
	 * True for a non-null value that differs from the value saved by the last failed stream fetch.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private static String formatTimeOf(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * WRITE_SETTINGS cannot be granted from a runtime dialog, so OK opens the system's
	 * manage-write-settings screen for this package with request code 50. onActivityResult checks
	 * again and resumes the pending request; any other answer drops it.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		pendingType = ringtoneType;
		pendingIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog,
					int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE : {
						Intent permissionIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:"
								+ "com.lorvedex.maherzain"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE : {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
					default :
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(
					DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. When the service
	 * holds a different instance from this activity's playlist that isSameAs newPlaylist, the
	 * index is taken from the service list. For example, service list index 3 pointing at the
	 * service's current item gives the new list index 3. If it does not point there, the item is
	 * looked up by item and then by uri, and an invalid result leaves the index alone. A service
	 * list that is not the same returns with no change.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.verifyState();
				if (!currentPlaylist.isSameInstance(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int newIndex = currentPlaylist.getCurrentIndex();
					if (newIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							newIndex = newPlaylist
									.indexOf(currentAudioItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOf(currentAudioItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new list also takes the service's playback state. When the service had no
				// playlist, the list is set without that state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the current toast instead of
	 * queueing another.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * With -1, activeColor comes from the toolbar theme's text colour when the theme attribute
	 * resolves; otherwise activeColor keeps its previous value. inactiveColor is derived from
	 * activeColor through the same theme, or equals activeColor without one. The transport
	 * controls and time texts take activeColor, while the shuffle and repeat indicators start with
	 * inactiveColor until their update methods run.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int attr = R.attr.toolbar_theme;
			int res = ThemeUtils.getAttrResourceId(this, attr);
			if (res != 0) {
				Resources.Theme style = ThemeUtils.obtainTheme(this, res);
				swatchColor = ThemeUtils.getTextColor(style);
				activeColor = swatchColor;
			}
		} else {
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;
		int attr = R.attr.toolbar_theme;
		int res = ThemeUtils.getAttrResourceId(this, attr);
		if (res != 0) {
			Resources.Theme style = ThemeUtils.obtainTheme(this, res);
			inactiveColor = ThemeUtils
					.getInactiveColor(style, activeColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Takes a RingtoneManager type. It needs mounted external storage, a playlist and a valid
	 * track index. Live streams are refused, and the ringtone type also needs telephony. The work
	 * goes to SetRingtoneService with the item, the playlist folder and the type, and each refusal
	 * shows a long toast giving the reason.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		boolean isMounted = "mounted"
				.equals(Environment.getExternalStorageState());
		if (isMounted) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						String message = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message,
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();

						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra(
									"com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							ringtoneIntent.putExtra(
									"com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra(
									"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the index current on this list. If the adapter has an item at that index and the
	 * service is known, the method gives the service this playlist and sends its play action with
	 * the track index; nothing happens while audioService is null. trackTitleView is cleared so
	 * that refreshPlaybackUi, which sets the title only when that view is null or shows the
	 * placeholder, takes the new title from the service. If the service is not bound, the same
	 * intent is used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		int playIndex = trackIndex;
		TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView
				.getAdapter();
		AudioItem item = trackListAdapter != null ? (AudioItem) trackListAdapter
				.getItem(playIndex)
				: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this,
						audioService.getClass());
				intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", playIndex);
				startService(intent);
				trackTitleView = null;
				if (serviceBound) {
					refreshPlaybackUi();
				} else {
					serviceBinding = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String classname = "Audio";
		classname = classname.toLowerCase();
		String eventName = classname + "_event";
		return eventName;
	}

	/**
	 * Accepts only RingtoneManager's type constants; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM : {
				resId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION : {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE : {
				resId = R.string.ringtone;
				break;
			}
			default :
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		String name = getString(resId);
		return name;
	}

	/**
	 * statusText is updated even when no title view is found, so the saved state and the
	 * placeholder checks follow the requested text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. A list built by
	 * the expander with this screen's key and saved modes is set as the manager's current list,
	 * then EXPAND is sent with the arrays' resource ids and asked to save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED or ERROR, which stop the refresh animation that
	 * updateRefreshMenu starts here.
	 */
	private void expandPlaylist() {
		Context appContext = getApplicationContext();

		Intent intent = new Intent(
				"com.lorvedex.maherzain.Audio526200.PlaylistManager.action.EXPAND", null,
				appContext, Audio526200_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.key = "Audio526200" + '/'
				+ "playlist_967063_245788_526200";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerName = getClass().getName();
		Audio526200_PlaylistManager.setCurrentPlaylist(expander.build());
		String key = "com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID";
		intent.putExtra(key,
				R.array.Audio526200_track_files);
		intent.putExtra(
				"com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio526200_track_titles);
		intent.putExtra(
				"com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio526200_track_descriptions);
		intent.putExtra(
				"com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio526200_track_types);
		intent.putExtra(
				"com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526200_playlist.json");
		intent.putExtra(
				"com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on the first call; later calls swap its playlist. Then the list scrolls
	 * to the position saved by savePlaybackState. Pending auto-play is consumed next: the
	 * requested track, or track 0, plays only when the service is buffering, or is paused on a
	 * different list. Whenever both a playlist and a service exist, the request is cleared whether
	 * or not it played.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

		if (recyclerViewAdapter == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio526200));
		} else {
			TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerViewAdapter;
			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist activePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSameAs(activePlaylist);
				if (audioService.isBuffering()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist activePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSameAs(activePlaylist);
				if (audioService.isBuffering()) {
					playTrack(0);
				} else if (audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the saved name with OFF as the default; RepeatMode.valueOf throws if the stored name
	 * is not a constant. The fallbacks to the playlist or service apply only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = Playlist.RepeatMode.OFF.name();
			name = prefs.getString(PREF_REPEAT_MODE, name);
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and PREF_PLAYLIST_MODE as the
	 * key.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = Playlist.ShuffleMode.SEQUENTIAL.name();
			name = prefs.getString(PREF_PLAYLIST_MODE, name);
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, so refreshAdapter can
	 * scroll back to it. The playlist's playback state and current index are stored with it in the
	 * activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(android.app.Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, position);
					if (playlist != null) {
						String stateName = playlist.playbackState.name();
						editor.putString(PREF_PLAYBACK_STATE, stateName);
						editor.putInt(PREF_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when the service or the playlist is null; otherwise true only when the service's list
	 * isSameAs this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean matches = audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
		return matches;
	}

	/**
	 * Reports telephony unless TelephonyManager returns PHONE_TYPE_NONE. With no TelephonyManager
	 * at all it answers true.
	 */
	private boolean hasTelephony() {
		boolean bHasTelephony = true;
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		if (tm != null) {
			phoneType = tm.getPhoneType();
			bHasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return bHasTelephony;

	}

	/**
	 * Expands the refresh item's action view while a refresh runs; stopRefreshAnimation collapses
	 * it.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Brings the controls in line with the service. When the service is playing this list, the
	 * seek bar is enabled and, if the service has a track, its duration, position and title are
	 * copied; the one-second updater is posted if it is playing, and a seek listener is installed.
	 * Otherwise the controls return to an idle no-track state and the list is redrawn. The seek
	 * bar is looked up each time because onStop drops its reference.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or the text is null
					// or the placeholder, so a title already set from broadcasts is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter
								.format(seekPosition);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String total = TimeFormatter
								.format(duration);
						setTotalTime(total);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(
							SeekBar seekbar, int position,
							boolean fromUser) {
						// setProgress calls from the updater and the receivers also reach this
						// listener, but with fromUser false, so only real drags seek. A drag while
						// another list is playing moves the time label and does not seek.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(position);
							}
							String time = TimeFormatter
									.format(position);
							setCurrentTime(time);
						}
					}

					@Override
					public final void onStartTrackingTouch(
							SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(
							SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the list itself reaches the manager through
	 * setCurrentPlaylist.
	 */
	private void savePlaylist() {
		String action = "com.lorvedex.maherzain.Audio526200.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, this,
				Audio526200_PlaylistManager.class);
		intent.putExtra(
				"com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526200_playlist.json");
		Audio526200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and makes the time visible; without a cached time view the blinker is left
	 * running.
	 */
	private void stopBlinking() {
		if (progressBlinker != null) {
			if (currentTimeView != null) {
				progressBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onTrackClick(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
	}

	/**
	 * Group ids carry the action and item ids carry the track index, and onContextItemSelected
	 * switches on the group. Nothing is added for an invalid index. Track info needs a non-null
	 * item, and the ringtone entry also needs telephony. The four download entries appear only for
	 * remote items when the player type is DOWNLOAD_FIRST.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu,
			final int contextMenuItemId) {
		int itemId = contextMenuItemId;
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			int order;
			if (item != null) {
				menu.setHeaderTitle(item.title);
				order = 0;
				menu.add(6, itemId, order,
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasTelephony()) {
				order = 0;
				menu.add(1, itemId, order, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				order = 0;
				menu.add(2, itemId, order, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				order = 0;
				menu.add(3, itemId, order, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				order = 0;
				menu.add(4, itemId, order, R.string.audio_context_menu_share);
			}
			// Remote tracks can be downloaded into the cache when the player type asks for it.
			if (item != null && playItemType == PlayerType.DOWNLOAD_FIRST && item.source == AudioItem.Source.REMOTE) {
				menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, itemId, 0, R.string.audio_context_menu_download);
				menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio526200_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = sharedHelper.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened in
	 * requestWriteSettingsPermission. If the grant now holds and a request is pending, it
	 * continues into the storage permission step; otherwise the pending request is dropped. The
	 * superclass sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Pause and stop just send the service's actions. Prev and next go to the service
	 * only while it is playing this list; otherwise they move this list's current index and redraw
	 * the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, Audio526200.this,
						audioService.getClass());
				int playIndex = 0;
				if (playlist != null) {
					playIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", playIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null, Audio526200.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, Audio526200.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				String action = audioService.getPrevAction();
				Intent intent = new Intent(action, null, Audio526200.this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				String action = audioService.getNextAction();
				Intent intent = new Intent(action, null, Audio526200.this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes based on the saved value, not on the playlist
			// field.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
			// mode.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default :
					break;
			}
		}
	}

	/**
	 * The group id selects the action, and the item id is the track index from onCreateTrackMenu.
	 * Groups 1 to 3 check write-settings access first: when it is missing the request goes through
	 * the settings screen, otherwise it goes straight to the storage permission step. Handled
	 * groups return true, while unknown groups and items with id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case 1 :
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2 :
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3 :
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4 :
					if (showShareOption) {
						// Share sends plain text from buildTrackDescription. The app title is used
						// when that description is empty.
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String description = buildTrackDescription(item);
								String shareMessage = description;
								if (description.length() == 0) {
									String appTitle = AppInfo.getTitle(
											this, accentColor);
									shareMessage = getString(R.string.listening_to,
											appTitle);
								}
								intent = new Intent(
										"android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT",
										shareMessage);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Download and play builds a PendingIntent that starts AudioService playing this
				// track from this playlist, with a second PendingIntent that reloads the saved
				// playlist, and gives the first to the cache as the action to run after the
				// download. IdGenerator supplies separate request codes, so these PendingIntents
				// are not matched to each other or to earlier ones with the same component.
				case 11 :
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(itemId);
						if (downloadItem != null && downloadItem.isPlayable()
								&& !downloadItem.source.isLive()) {
							int requestCode = IdGenerator
									.next();
							int trackIndex = itemId;
							Playlist pl = playlist;
							String title = downloadItem.title;
							Intent serviceIntent = new Intent(
									"com.lorvedex.maherzain.audio.action.PLAY",
									null, this, AudioService.class);
							serviceIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX",
									trackIndex);
							serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
							if (pl != null) {
								serviceIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID",
										pl.ownerName);
							}
							serviceIntent
									.putExtra(
											"com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
											Audio526200_PlaylistManager
													.getPrefix());
							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra(
										"com.lorvedex.maherzain.extra.TITLE",
										title);
							}
							String filename = "Audio526200_playlist.json";
							Intent loadIntent = Audio526200_PlaylistManager
									.createLoadIntent(this,
											filename);
							int pendingRequestCode = IdGenerator
									.next();
							int flags = 0;
							PendingIntent loadPendingIntent = PendingIntent.getService(this, pendingRequestCode,
									loadIntent, flags);
							serviceIntent
									.putExtra(
											"com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT",
											loadPendingIntent);
							int serviceFlags = 0;
							PendingIntent pendingServiceIntent = PendingIntent.getService(
									this, requestCode,
									serviceIntent, serviceFlags);
							// A bound cache service is called directly; otherwise the download is
							// requested by intent, so it can start before the bind completes.
							if (pendingServiceIntent != null) {
								if (audioCacheService != null) {
									String uri = downloadItem.uri;
									boolean streamable = false;
									boolean autostart = true;
									PendingIntent autostartIntent = pendingServiceIntent;
									audioCacheService.download(uri,
											streamable, autostart,
											autostartIntent);
								} else {
									Intent cacheIntent = new Intent(
											"com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
											null, this
													.getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.lorvedex.maherzain.extra.FROM_URI",
											downloadItem.uri);
									cacheIntent
											.putExtra(
													"com.lorvedex.maherzain.extra.AUTOPLAY",
													true);
									cacheIntent
											.putExtra(
													"com.lorvedex.maherzain.extra.AUTOPLAY_INTENT",
													pendingServiceIntent);
									startService(cacheIntent);
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				// Download only applies the same playable and non-live checks and sends no
				// autoplay action.
				case 12 :
					if (playlist != null) {
						AudioItem downloadOnlyItem = playlist.getItem(itemId);
						if (downloadOnlyItem != null
								&& downloadOnlyItem.isPlayable()
								&& !downloadOnlyItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService
										.startDownload(downloadOnlyItem.uri);
							} else {

								Intent cacheIntent = new Intent(
										"com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.lorvedex.maherzain.extra.FROM_URI",
												downloadOnlyItem.uri);
								cacheIntent
										.putExtra(
												"com.lorvedex.maherzain.extra.AUTOPLAY",
												false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the entry does nothing.
				case 13 :
					if (playlist != null && audioCacheService != null) {
						AudioItem cancelItem = playlist.getItem(itemId);
						if (cancelItem != null) {
							audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				// Groups 14 and 15 play the track. Groups 16 and 17 pause or stop it only when it
				// is the service's current track on this list.
				case 14 :
				case 15 :
					playTrack(itemId);
					break;
				case 16 :
					if (audioService != null && playlist != null) {
						boolean active = playlist
								.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						if (active) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							String action = audioService.getPauseAction();
							Intent intent = new Intent(action, null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17 :
					if (audioService != null && playlist != null) {
						boolean active = playlist
								.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						if (active) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							String action = audioService.getStopAction();
							Intent intent = new Intent(action, null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Reset seeks the service to 0 when the track is the active one. Whenever the
				// cache is bound, the stored progress for the item's key becomes 0, and the rows
				// are redrawn only if something was reset.
				case 18 :
					if (audioService != null && playlist != null) {
						boolean reset = false;
						boolean active = playlist
								.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						if (active) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getItemKey(itemId);
								audioCacheService
										.setItemProgress(uri, 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							String uri = playlist.getItemKey(itemId);
							audioCacheService.setItemProgress(uri, 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete calls the bound cache service, or sends a DELETE intent to it when the
				// cache service is not bound.
				case 19 :
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(itemId);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								audioCacheService
										.deleteCachedFile(deleteItem.uri);
							} else {

								Intent cacheIntent = new Intent(
										"com.lorvedex.maherzain.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.lorvedex.maherzain.extra.FROM_URI",
												deleteItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Track info records the item and shows the progress dialog. onPrepareDialog for
				// that dialog starts the actual fetch.
				case 6 :
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							trackInfoItem = ai;
							showDialog(DLG_GETTING_TRACK_INFO);
						}
					}
					break;
				default :
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Wires the controls and the list, restores track info and refresh state from the bundle, then
	 * obtains a playlist. An expandable playlist is loaded through the playlist manager and
	 * arrives later by broadcast, while a fixed one is built here from the resource arrays and
	 * shown at once. If the manager is already loading or expanding, nothing new is started and
	 * its broadcast delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio526200_activity_title);
		// The control bar is inflated from a ViewStub, and setInflatedId(NO_ID) keeps the inflated
		// layout's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean shouldGetTrackInfo = false;
		// A saved trackInfoItem means a fetch was under way; that sets shouldGetTrackInfo, which
		// cuts the playlist max age to zero below.
		if (savedInstanceState != null) {
			boolean saved = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = saved;
			lastBadHtml = savedInstanceState
					.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
			trackInfoItem = savedInstanceState
					.getParcelable(BUNDLE_GETTING_TRACK_INFO_ITEM);
			if (trackInfoItem != null) {
				shouldGetTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState
					.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState
					.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);

		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to start once both the service and the playlist are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification",
					false);
		}
		autoPlayPending = false;
		boolean playlistIsWorking = Audio526200_PlaylistManager
				.isLoadingOrExpanding(this);
		if (!playlistIsWorking) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio526200_track_types,
					R.array.Audio526200_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Zero while track info is showing or pending, otherwise one day.
				long maxAge = (showingTrackInfo || shouldGetTrackInfo) ? ZERO
						: ONE_DAY_MILLISECS;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.key = "Audio526200" + '/'
						+ "playlist_967063_245788_526200";
				Playlist.PlaylistExpander withTracks = expander.withResources(
						this,
						R.array.Audio526200_track_files,
						R.array.Audio526200_track_titles,
						R.array.Audio526200_track_descriptions,
						R.array.Audio526200_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = loadShuffleMode();
				withTracks.repeatMode = loadRepeatMode();
				String playlistId = getClass().getName();
				withTracks.ownerName = playlistId;
				playlist = withTracks.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability here; on restore the bundle values
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio526200_track_types,
						R.array.Audio526200_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio526200_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}
		// Applies theme colours now; onToolbarSwatchReady calls applyToolbarColors again when a
		// swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs. DLG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for
	 * onPrepareDialog, and closing it by OK or cancel clears showingTrackInfo.
	 * DLG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the running
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DLG_TRACK_INFO : {
				LayoutInflater dialogInflater = LayoutInflater
						.from(this);
				int layoutResId = R.layout.audio_track_info;
				trackInfoView = dialogInflater.inflate(layoutResId,
						null);
				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				return dialog;
			}
			case DLG_GETTING_TRACK_INFO : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						// Cancel acts only while a fetch task exists. removeDialog discards the
						// instance, so the next show creates a new one.
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							trackInfoItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default :
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is forced to show as an action with its icon, or removed when the share action is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater menuInflater = getMenuInflater();
		int menuRes = R.menu.audio_list_options_menu;
		menuInflater.inflate(menuRes, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction(showAsAction);
				if (shareItem != null) {
					showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
					shareItem.setShowAsAction(showAsAction);
					int iconResId = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(iconResId);
				}
			}
		} else {
			int itemId = R.id.share;
			menu.removeItem(itemId);
		}
		// Refresh stays only when needRefresh. A refresh that started before the menu existed
		// starts its animation now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			int itemId = R.id.refresh;
			menu.removeItem(itemId);
		}
		result = super.onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh : {
				// Saving the scroll position first lets refreshAdapter return to it when the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Share prefers the service's current title when it has a track, skipping the
			// placeholder, then adds the uri if showsUri is true. Without a service track it uses
			// this list's current item. An empty result falls back to the app title.
			case R.id.share : {
				String shareString = "";
				if (audioService != null && audioService.hasTrack()) {
					String str = audioService.getTrackTitle();
					if (str != null && str.length() > 0
							&& !str.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, str);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.showsUri()) {
						if (shareString.length() > 0) {
							shareString = shareString + " ";
						}
						shareString = shareString + item.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareString = buildTrackDescription(currentItem);
				}

				if (shareString.length() == 0) {
					String appTitle = AppInfo.getTitle(this, accentColor);
					shareString = getString(R.string.listening_to, appTitle);
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareString);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items leave handled false, so the superclass also sees them and its
			// result is returned. The repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_on : {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off : {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off :
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop : {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default :
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * DLG_TRACK_INFO fills the inflated view from the trackInfo fields. Each optional section
	 * (artist, album, year, stream details, description) shows its heading, divider and text only
	 * when its value is non-empty. DLG_GETTING_TRACK_INFO starts the metadata fetch for
	 * trackInfoItem each time the progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DLG_TRACK_INFO :
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = trackInfoTitle;
						// An empty title shows the track_has_no_title text.
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(title);
					}
					View artistHeadingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView
									.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView
									.setText(trackInfoShoutcast);
							shoutcastTextView
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView
									.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView
									.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView
									.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView
									.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView
									.setText(trackInfoDescription);
							descriptionTextView
									.setVisibility(View.VISIBLE);
							// The scroll offset is restored in a posted runnable so it applies
							// after layout, using the value saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView
									.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView
									.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView
									.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DLG_GETTING_TRACK_INFO :
				AudioItem item = trackInfoItem;

				if (item != null) {
					// Live items fetch stream metadata unless the last failed fetch matched this
					// uri; in that case basic info shows at once.
					if (item.source.isLive()) {
						if (isDifferentFromLastHtml(item.uri)) {
							this.trackInfoItem = item;
							StreamInfoListener infoListener = new StreamInfoListener(
									this, item);
							MetadataFetchTask task = new MetadataFetchTask(
									infoListener);
							infoLoadTask = task;
							String streamUri = item.uri;
							task.execute(streamUri);
						} else {
							showTrackInfo(item, StreamInfo.none());
						}
					} else {
						trackInfoItem = item;
						AssetInfoListener assetInfoListener = new AssetInfoListener(
								this, item);
						// Asset items are opened from the app's assets, under the playlist folder
						// when one is set: folder tracks with uri a.mp3 opens tracks/a.mp3. If
						// opening fails, the fetch state is cleared and TrackInfoFallback shows
						// basic info.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(
									assetInfoListener);
							infoLoadTask = task;
							String fileUrl = item.uri;
							String subFolder = playlist != null ? playlist.folder : null;
							String assetUri = fileUrl;
							if (subFolder != null && !"".equals(subFolder)) {
								assetUri = subFolder + '/' + assetUri;
							}
							try {
								AssetManager assetManager = getAssets();
								AssetFileDescriptor afd = assetManager
										.openFd(assetUri);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoLoadTask = null;
								trackInfoItem = null;
								if (handler != null) {
									Runnable runnable = new TrackInfoFallback(
											this, item);
									handler.post(runnable);
								}
							}
						} else { // must be a Url item
							StreamMetadataTask task = new StreamMetadataTask(
									assetInfoListener);
							infoLoadTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					Runnable runnable = new DismissDialogTask(this);
					handler.post(runnable);
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = null;
		MenuItem menuItem = null;
		if (mi != null) {
			subMenu = mi.getSubMenu();
			if (subMenu != null) {
				boolean isSequential = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				int itemId = isSequential ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		subMenu = null;
		menuItem = null;
		if (mi != null) {
			subMenu = mi.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK :
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						itemId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Request codes are the menu codes 1 to 3 from setRingtoneWithPermission, mapped here to
	 * RingtoneManager types. A grant sets the pending track and a refusal does nothing. The
	 * pending request is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int ringtoneType = -1;
		int itemIndex = -1;
		switch (requestCode) {
			case 1 : {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					itemIndex = pendingIndex;
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtone(itemIndex, ringtoneType);
				}
				break;
			}
			case 2 : {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					itemIndex = pendingIndex;
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(itemIndex, ringtoneType);
				}
				break;
			}
			case 3 : {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					itemIndex = pendingIndex;
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtone(itemIndex, ringtoneType);
				}
				break;
			}
			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * For expandable playlists, returning to the activity refreshes the list. An EXPANDED status
	 * triggers another expansion and a SAVED status a load with a one-day max age; other statuses
	 * leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio526200_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = ONE_DAY_MILLISECS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, refresh flags and title text that onCreate reads back.
	 * The scroll offset is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO_ITEM,
					trackInfoItem);
		}
		outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y,
							trackInfoScrollY);
				}
			}
		}
		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY,
				refreshAnimating);
		outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the three receivers, each guarded by its own flag or null
	 * check so repeated starts do not double up, then syncs the controls. playItemType is reread
	 * so that the menu entries follow the current preference.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playItemType = PodcastPreferences.getPlayerType(this);
		// The START intent is used only for binding; bindService does not deliver it to the
		// service's onStartCommand.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			String action = "com.lorvedex.maherzain.audio.action.START";
			Intent intent = new Intent(action, null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lorvedex.maherzain.Audio526200.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving or
	 * expanding, the cache pass is cancelled, both services are unbound and the receivers
	 * unregistered. View references are dropped so that they are looked up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio526200_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A real swatch colours the control bar background. The accent colour then goes to
	 * applyToolbarColors, which falls back to the theme when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Posted runnable that removes the progress dialog. Exceptions from removeDialog are ignored,
	 * and the activity reference is dropped after the first run.
	 */
	static final class DismissDialogTask implements Runnable {
		private volatile Audio526200 activity;
		DismissDialogTask(Audio526200 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			Audio526200 act = activity;
			if (act != null) {
				try {
					act.removeDialog(DLG_GETTING_TRACK_INFO);
				} catch (Exception ignore) {
				}
			}
			activity = null;
		}
	}

	/**
	 * Shows basic track info, with no stream data, for the item, or only removes the progress
	 * dialog when no item was given. Both references are dropped after one run.
	 */
	static final class TrackInfoFallback implements Runnable {
		private volatile Audio526200 activity;
		private volatile AudioItem audioItem;
		TrackInfoFallback(Audio526200 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			Audio526200 act = activity;
			if (act != null) {
				AudioItem ai = audioItem;
				if (ai != null) {
					act.showTrackInfo(ai, null);
				} else {
					try {
						act.removeDialog(DLG_GETTING_TRACK_INFO);
					} catch (Exception ignore) {
					}
				}
			}
			activity = null;
			audioItem = null;
		}
	}

	/**
	 * Receives the result of the stream metadata fetch. The result is shown only if the item's uri
	 * still differs from lastBadHtml; otherwise the fetch state is cleared and the progress dialog
	 * removed. References are dropped after the first result.
	 */
	class StreamInfoListener implements MetadataFetchTask.AudioItemListener {
		private volatile Audio526200 activity;
		private volatile AudioItem item;

		StreamInfoListener(Audio526200 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onResult(final StreamInfo result) {
			Audio526200 act = activity;
			if (act != null) {
				AudioItem ai = item;
				if (ai != null && act.isDifferentFromLastHtml(ai.uri)) {
					act.showTrackInfo(ai, result);
				} else {
					act.infoLoadTask = null;
					act.trackInfoItem = null;
					if (act.handler != null) {
						Runnable task = new DismissDialogTask(act);
						act.handler.post(task);
					}
				}
			}
			activity = null;
			item = null;
		}

		@Override
		public void onFailure(String html, int failType) {
			// Follows the empty result, so the next request for this stream skips the fetch.
			lastBadHtml = html;
		}
	}

	/**
	 * Passes asset or URL metadata for the item to TrackInfoCallbackImpl. Without an item it only
	 * removes the progress dialog, and references are dropped after one result.
	 */
	class AssetInfoListener implements ResultProcessor<BookInfo> {
		private volatile Audio526200 activity;
		private volatile AudioItem audioItem;

		AssetInfoListener(Audio526200 activity, AudioItem audioItem) {
			super();
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onResult(final BookInfo result) {
			Audio526200 act = activity;
			if (act != null) {
				AudioItem ai = audioItem;
				if (ai != null) {
					new TrackInfoCallbackImpl(act, ai).onResult(result);
					act.isDifferentFromLastHtml(ai.uri);
				} else {
					if (act.handler != null) {
						Runnable task = new DismissDialogTask(act);
						act.handler.post(task);
					}
				}
			}
			activity = null;
			audioItem = null;
		}
	}

}
