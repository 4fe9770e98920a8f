/*
 * Shows a playlist as a scrolling track list with a playback control bar, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes that. The
 * playlist is either built straight from resource arrays in onCreate or loaded and expanded by
 * Audio526205_PlaylistManager. The manager's broadcasts replace the playlist field and pass the
 * new list to the service through syncServicePlaylist. Service broadcasts update the seek bar,
 * time labels, title and play/pause buttons, but only while the service holds this screen's
 * playlist. Shuffle and repeat modes persist in shared preferences, and the row context menu
 * dispatches by group id to track info, ringtone setting, sharing and cache downloads.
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
import android.graphics.PorterDuff;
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

import com.lorvedex.maherzain.Playlist.AdvanceReason;
import com.lorvedex.maherzain.Playlist.RepeatMode;
import com.lorvedex.maherzain.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as the adapter's row-click and row-menu
 * callback; refreshPlaylistView passes this activity to TrackListAdapter in those roles.
 */
public class Audio526205 extends AndromoActivity implements
		View.OnClickListener, TrackListAdapter.OnTrackClickListener,
		TrackListAdapter.OnTrackMenuListener {
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable asks it about
	 * the "material" key.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private static boolean defaultEnabled = true;

	/**
	 * Set from onToolbarSwatchReady when a real tint arrives and used as the background colour of
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo once, and the share fallback text
	 * passes it to AppInfo.getTitle.
	 */
	int accentColor = -1;

	/**
	 * Obtained in onCreate; onStart registers and onStop unregisters the receivers with it, so
	 * they receive only in-process local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by the service's own instance in onServiceConnected when both describe the same
	 * list, so the two then share one current index and state; PLAYLIST_LOADED and
	 * PLAYLIST_EXPANDED broadcasts replace it again.
	 */
	private Playlist playlist;
	/**
	 * Filled in onServiceConnected and cleared in onDestroy; nearly every caller null-checks it,
	 * because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects; CacheSyncTask and the download menu actions use it
	 * directly and otherwise fall back to sending intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * Guards onStart against binding the cache service twice and onStop against unbinding a
	 * connection that was never made.
	 */
	private boolean cacheBound;
	private CacheServiceBinding cacheBinder;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A new task is started on every cache connection; onStop cancels it so its loop exits at the
	 * next item check.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission round-trip is under way;
	 * -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite the name, callers store the playlist position of the chosen track here, and
	 * sendRingtone later reads it as a position; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Re-read in onStart from PodcastPreferences; when it is DOWNLOAD_FIRST, remote rows get the
	 * four download menu entries.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Mirrors the text last put in the title view; handlers compare it with the no_track string to
	 * decide whether to overwrite it, and it is saved across recreation.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Reused by showToast so a quick series of mode toggles replaces the visible text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both tints are replaced by applyToolbarTheme; the active one colours the main controls and
	 * the inactive one the shuffle and repeat indicators when those modes are off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * True between onServiceConnected and onStop or a disconnect; playTrack binds itself when this
	 * is still false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart or playTrack does not issue
	 * another bind while the first is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Handles the state, position, now-playing text, track and error broadcasts from the audio
	 * service and mirrors them in the control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Playback of some other playlist also broadcasts here; returning early keeps that
			// playback from moving this screen's seek bar and title.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// The state name is turned back into an enum with valueOf, which throws on a null or
			// unrecognised name.
			if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.lorvedex.maherzain.extra.STATE");
				intent.getIntExtra(
						"com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(stateName);
				switch (playbackState) {
				// Stopped resets the bar and time to zero, shows the play button and stops the
				// paused blink; the title is blanked unless it already shows the no_track text.
				case Stopped:
					// onStop clears seekBar, so it is looked up again here before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing already shows the pause button and the new track's title while
				// buffering, and zeroes the position left over from the previous track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// refreshControls re-reads duration and position from the service, reattaches the
				// seek listener and starts the once-a-second progress updater.
				case Playing:
					refreshControls();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// Paused starts blinking the current-time label; the Stopped, Preparing and
				// Playing branches each call stopTimeBlink to end it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						blinkRunner.start();
					}
					break;
				default:
					break;
				}
				// Rows show per-track state, so the whole list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same units as the seek bar's max, which refreshControls
				// takes from audioService.getDuration; a missing extra reads as 0.
				if (seekBar != null) {
					final int seekPosition = intent
							.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; non-empty text is blanked when the
				// service is stopped and a real title is on screen, so a stopped player keeps its
				// cleared title instead of showing the old track again.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text; a broadcast without a message leaves
				// the title as it was.
				String message = intent
						.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs in the background to reconcile the cache service's records with the files on disk and,
	 * when the service is bound, with the track actually playing. It returns a Boolean that is
	 * true when any record changed, and onPostExecute redraws the list in that case. The raw
	 * AsyncTask type is why params and result are plain Objects.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the background loop reads this activity's
		 * playlist, services and hasCachedFile through it.
		 */
		Audio526205 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set by every correction below, so a run that changed nothing skips the list redraw.
			boolean dirty = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run; with caching off, hasLocal and hasCached
				// are false, so downloaded flags get cleared.
				final boolean cacheEnabled = NetworkState.isCacheEnabled();
				final boolean downloadEnabled = NetworkState
						.isDownloadEnabled();
				final int count;
				// With a bound audio service the loop also corrects play-state markers against
				// live playback; the else branch below only checks files.
				if (activity.audioService != null) {
					// currentItem is the service's track only when the service holds this
					// playlist; otherwise AudioItem.empty() is compared, and isCurrentItem is also
					// guarded by isCurrentPlaylist below.
					final boolean isCurrentPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked before each item so onStop's cancel(true) ends the loop early;
						// the partial result is still returned.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String itemUrl = item.uri;
						final boolean isCurrentItem = item.isSame(currentItem);

						// Only tracks with a cache record get file checks, but the current-track
						// status update further down runs even without a record.
						if (activity.cacheService.contains(itemUrl)) {
							final CacheItem cacheItem = activity.cacheService
									.getItem(itemUrl);
							// A record marked downloaded whose file is gone, or with caching
							// turned off, has its flag cleared; for example, a deleted file with
							// caching on gives hasLocal false, so setItemFlag(url, false) runs.
							if (cacheItem.downloaded) {
								final boolean hasLocal = cacheEnabled
										&& activity.hasCachedFile(cacheItem.path);
								if (!hasLocal) {
									activity.cacheService.setItemFlag(itemUrl,
											false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED state without the downloaded flag is settled either
								// way: an existing file sets the flag, a missing one drops the
								// record back to READY.
								final boolean hasCached = cacheEnabled
										&& activity.hasCachedFile(cacheItem.path);
								if (hasCached) {
									activity.cacheService.setItemFlag(
											itemUrl, true);
								} else {
									activity.cacheService.setItemStatus(
											itemUrl,
											CacheItem.CacheState.READY);
								}
								dirty = true;
							}
							// This reads the state captured before the corrections above, so an
							// item just reset to READY is not treated as QUEUED.
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued tracks start downloading here when downloads are enabled, but
							// only playable tracks from a non-live source.
							if (downloadEnabled
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isPlayable() && !item.source.isLive()) {
									activity.cacheService
											.startDownload(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on any track other than the
								// service's current one is stale and becomes STOPPED.
								if (!isCurrentPlaylist || !isCurrentItem) {
									activity.cacheService.setItemStatus(
											itemUrl, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING according to
						// isStreaming while it plays, or PAUSED while paused; other playback
						// states leave its status untouched.
						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService
										.setItemStatus(
												itemUrl,
												activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
														: CacheItem.CacheState.PLAYING);
								dirty = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(
										itemUrl,
										CacheItem.CacheState.PAUSED);
								dirty = true;
							}
						}
					}
				} else {
					// Without a bound audio service there is no playback to compare against, so
					// only the downloaded flag and DOWNLOADED state are reconciled with the files.
					count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String itemUrl = item.uri;
						if (activity.cacheService.contains(itemUrl)) {
							final CacheItem cacheItem = activity.cacheService
									.getItem(itemUrl);
							if (cacheItem.downloaded) {
								final boolean hasLocal = cacheEnabled
										&& activity.hasCachedFile(cacheItem.path);
								if (!hasLocal) {
									activity.cacheService.setItemFlag(itemUrl,
											false);
									dirty = true;
								}
							} else {
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									final boolean hasCached = cacheEnabled
											&& activity.hasCachedFile(cacheItem.path);
									if (hasCached) {
										activity.cacheService.setItemFlag(
												itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(
												itemUrl,
												CacheItem.CacheState.READY);
									}
									dirty = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			// The flag is boxed because the raw task type passes its result as an Object.
			return new Boolean(dirty);
		}

		/**
		 * Left empty; a cancelled task does not get onPostExecute, so the list is not redrawn
		 * after onStop.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Skips the redraw when onStop cancelled the task after the work finished, or when
			// nothing changed.
			if (!isCancelled() && ((Boolean) result).booleanValue()
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True while the track info dialog (id 2) is meant to be visible; it is saved in instance
	 * state and cleared by the dialog's OK button or by cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog(2) and filled again on each show by onPrepareDialog.
	 */
	View trackInfoView;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState and restored by a posted
	 * scrollTo in onPrepareDialog, so the description keeps its scroll position across recreation.
	 */
	int trackInfoScrollY;
	/**
	 * These texts feed the info dialog; showTrackInfo fills them, and onPrepareDialog hides the
	 * heading, divider and text of any empty one.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; it is set before showDialog(3), saved as
	 * "GettingTrackInfo", and cleared once results arrive or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * When a live track's uri equals this value, onPrepareDialog skips the network fetch and shows
	 * empty stream info; volatile makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row. The item id carries the row position and the group id
	 * the action, which onContextItemSelected decodes. An invalid position produces an empty menu,
	 * and a null item gets a generic header and no track-info entry.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hasPhoneRadio also returns true when no TelephonyManager is available.
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote tracks can be downloaded into the cache when the player type asks for it.
			if (item != null && streamMode == PlayerType.DOWNLOAD_FIRST && item.source == AudioItem.Source.REMOTE) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio526205_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared static helper.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the saved request moves on to the
	 * storage-permission step; otherwise the pending pair is dropped. super is called for every
	 * request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingRingtoneType != -1) {
					requestStoragePermission(pendingPermissionRequest,
							pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set when the framework asks for a non-configuration instance, which happens during
	 * configuration changes, and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Receives the bound audio service, then reconciles its playlist with this screen's list and
	 * runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service object comes from the binder's serviceReference; audioService is
			// null-checked below before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Runs first so the control bar reflects whatever the service was already doing before
			// this screen bound.
			refreshControls();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkRunner != null) {
						blinkRunner.start();
					}
				}
			}
			// Three cases: a service with no tracks is given this playlist without auto-play; a
			// service holding the same playlist has its instance adopted here and by the adapter,
			// so both share one index; a service playing a different list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// From here on the activity and the service mutate the same object, which
					// setShuffleMode relies on when it compares orders.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An "AutoPlayTrack" index from the launch intent is played once and then reset to
				// -1; otherwise a pending auto-play starts track 0.
				if (autoPlayTrack >= 0) {
					Audio526205.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					Audio526205.this.playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are repainted after binding because the shuffle and repeat getters
			// can fall back to the service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at its shared cache file, merges this screen's own cache file into
	 * it, and starts a reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The target file is set before merging, so the records from "Audio526205_cache.dat"
			// land in "audio_cache.dat".
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeCache("Audio526205_cache.dat");
			// Each connection gets a fresh task because an AsyncTask can be executed only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio526205.this;
			cacheSyncTask.execute();
		}

		// Clears the bound flag so the next onStart binds again.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinder = null;
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches control-bar clicks by view id; a null view or an unknown id does nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and asks it, through startService, to
				// play the playlist's current index, or index 0 when there is no playlist; without
				// a bound service the click does nothing.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			return;
		} else if (id == R.id.prev) {
			// When the service holds this playlist, prev and next go to the service; otherwise
			// they only move the local selection and redraw the list, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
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
			return;
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
			return;
		}
		return;
	}

	// The menu item id carries the track position; the group id selects the action.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position set by onCreateTrackMenu; -1 marks items that did not
		// come from that menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		Intent intent;
		switch (item.getGroupId()) {
		// Group 6, track info: the item is remembered and the progress dialog shown;
		// onPrepareDialog(3) then starts the fetch.
		case 6:
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		// Groups 1 to 3 share a chain: write-settings permission if needed, then storage
		// permission, then sendRingtone. For example, group 2 on row 4 with settings already
		// writable calls requestStoragePermission(2, 4), which ends in sendRingtone(4,
		// TYPE_NOTIFICATION).
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
		// Group 4 shares the row's text through a plain-text SEND intent, falling back to a line
		// naming the app when the built text is empty.
		case 4:
			if (shareMenuEnabled) {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						String shareText = text.length() == 0 ? getString(
								R.string.listening_to,
								AppInfo.getTitle(this, accentColor)) : text;
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
						startActivity(intent);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			return true;
		// Group 11, download and play: builds a PLAY intent for the service carrying the row
		// index, playlist id, manager prefix, optional title and a PendingIntent that reloads the
		// saved playlist, then wraps it in a PendingIntent the cache service receives with the
		// download request.
		case 11:
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isPlayable()
						&& !audioItem.source.isLive()) {
					// Fresh request codes keep the PendingIntents for different tracks apart,
					// since PendingIntent matching ignores extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent(
							"com.lorvedex.maherzain.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(
							"com.lorvedex.maherzain.extra.TRACK_INDEX",
							position);
					playIntent.putExtra(
							"com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
					// The playlist id lets the service tell which list the index refers to once
					// the download finishes.
					if (currentPlaylist != null) {
						playIntent.putExtra(
								"com.lorvedex.maherzain.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
							Audio526205_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"com.lorvedex.maherzain.extra.TITLE", title);
					}
					// The load request names the same JSON file that savePlaylist and loadPlaylist
					// use.
					Intent loadIntent = Audio526205_PlaylistManager
							.createLoadIntent(this, "Audio526205_playlist.json");
					playIntent.putExtra(
							"com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(
							this, requestCode, playIntent, 0);
					// With a null PendingIntent no download is queued and a toast reports it.
					if (autoplayIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise the same request goes
					// out as a DOWNLOAD intent with the autoplay extras.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true,
								autoplayIntent);
					} else {
						Intent downloadIntent = new Intent(
								"com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.lorvedex.maherzain.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra(
								"com.lorvedex.maherzain.extra.AUTOPLAY",
								true);
						downloadIntent.putExtra(
								"com.lorvedex.maherzain.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		// Group 12 downloads without playback: direct call when bound, otherwise a DOWNLOAD intent
		// with AUTOPLAY false.
		case 12:
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isPlayable()
						&& !audioItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri);
						return true;
					}
					intent = new Intent(
							"com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI",
							audioItem.uri);
					intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY",
							false);
					startService(intent);
				}
			}
			return true;
		// Group 13 cancels only through a bound cache service; without one nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Groups 16 and 17 pause or stop only when the row is the current track of the playlist
		// the service holds; auto-play is switched off first.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			return true;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			return true;
		// Group 18 resets progress: for the service's current track it seeks to 0 and clears the
		// stored progress; for any other row it clears stored progress, which needs the cache
		// service. The list is redrawn only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(
								playlist.getItemKey(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(
							playlist.getItemKey(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Group 19 deletes the cached file, directly or through a DELETE intent when the cache
		// service is unbound.
		case 19:
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					intent = new Intent(
							"com.lorvedex.maherzain.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI",
							audioItem.uri);
					startService(intent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up views, restores saved state, then gets a playlist either from the playlist manager
	 * or built directly. The control bar stub must be inflated before the buttons are looked up
	 * because they live inside it, and R.id.recycler must exist since it is used without a null
	 * check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio526205_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id instead of overriding it with the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached, so lookups happen only when a field is still null.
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

		// Only the first onCreate reads the accent colour; a value set earlier is kept.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean showTrackInfo;

		// The restored keys match those written in onSaveInstanceState, including the
		// "LastBad7Html" spelling.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pending item means a track-info fetch was under way when the screen was
			// destroyed.
			showTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}

		// "AutoPlayTrack" defaults to -1, meaning no track is played automatically.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is off at creation; only the explicit intent index can trigger
		// playback here.
		autoPlayPending = false;
		// If the manager is already loading or expanding, no second request is sent; a fresh
		// launch recomputes whether the list is expandable, and the refresh spinner shows while
		// expanding.
		if (Audio526205_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio526205_track_types,
						R.array.Audio526205_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio526205_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// An expandable list is loaded from the saved JSON with a maximum age of 86400000 ms,
			// that is 24 hours, or 0 when the track info dialog was showing or being fetched.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio526205_track_types,
					R.array.Audio526205_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean ignoreExpiration = (showTrackInfo || showingTrackInfo);
				loadPlaylist(ignoreExpiration ? 0 : 86400000);
			} else {
				// A non-expandable list is built straight from the four resource arrays with the
				// saved shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				// The same key is used in expandPlaylist, so both paths produce the same playlist
				// identity.
				builder.key = "Audio526205/playlist_967063_245788_526205";
				builder = builder.withResources(this, R.array.Audio526205_track_files,
						R.array.Audio526205_track_titles,
						R.array.Audio526205_track_descriptions,
						R.array.Audio526205_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation is recorded at creation.
		Display defaultDisplay = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotationValue = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarTheme to take the tint from the theme, since no toolbar swatch has
		// arrived yet.
		applyToolbarTheme(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info
	 * loads; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		default:
			return super.onCreateDialog(id);
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									// OK and cancel both clear the flag, so the saved state
									// records the dialog as closed.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next showDialog(3) builds a new one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}
	}

	/**
	 * The share item is pinned to the toolbar or removed; the refresh item is kept only when the
	 * list can be refreshed, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// startProgressWhenReady was set by showRefreshAction while refreshMenuItem was still
			// null.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service and item references before the activity
	 * goes away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * handled stays false for the shuffle items and the repeat items without a playlist, so those
	 * also reach super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Saves the scroll position first, then asks the manager to rebuild the list from its
			// sources.
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			// The share text prefers the service's track title unless it is the no_track string,
			// adding the uri when the item shows it; otherwise the playlist's current item is
			// used, and an empty result falls back to the app title.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = text;
			if (text.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getTitle(this, this.accentColor));
			}
			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		if (!handled && super.onOptionsItemSelected(item)) {
			handled = true;
		}
		return handled;
	}

	/**
	 * Saves the list scroll position and track state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 the saved texts are written into the info view; the artist, album, year, stream
	 * and description sections each show their heading, divider and text only when non-empty. For
	 * dialog 3 the metadata fetch is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					String title;
					// An empty title is replaced by the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					((TextView) view).setText(title);
				}

				View heading;
				View divider;
				TextView text;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; an immediate scrollTo would act on an empty layout.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live sources get stream metadata, assets are read through a file descriptor, and
			// other items are fetched by uri.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A uri equal to lastBadHtml skips the network and shows the dialog with empty
					// stream info.
					if (differsFromLastBadHtml(item.uri)) {
						pendingItem = item;
						Audio526205MetadataListener callback = new Audio526205MetadataListener(
								this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						pendingTask = fetchTask;
						fetchTask.execute(item.uri);
						return;
					} else {
						showTrackInfo(item, StreamInfo.none());
						return;
					}
				}

				pendingItem = item;
				Audio526205InfoCallback callback = new Audio526205InfoCallback(this,
						item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					pendingTask = assetTask;
					try {
						String assetName = item.uri;
						// Assets live under the playlist folder; for example, folder "audio" and
						// uri "a.mp3" open "audio/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetName = folder + "/" + assetName;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetName);
						assetTask.execute(afd);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler == null)
							return;
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								Toast.makeText(Audio526205.this,
										R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
				}

				StreamMetadataTask streamTask = new StreamMetadataTask(callback);
				pendingTask = streamTask;
				streamTask.execute(item.uri);
				return;
			}
			// Reached when no pending item survived; the dialog is dismissed with an error toast.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Audio526205.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeItem = shuffleMenu
						.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				MenuItem modeItem;
				switch (repeatMode) {
				case OFF:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_off);
					if (modeItem != null) {
						modeItem.setChecked(true);
					}
					break;
				case ONE_TRACK:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_single);
					if (modeItem != null) {
						modeItem.setChecked(true);
					}
					break;
				case ALL_TRACKS:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_all);
					if (modeItem != null) {
						modeItem.setChecked(true);
					}
					break;
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group (1 ringtone, 2 notification, 3 alarm), and
	 * pendingRingtoneType supplies the row position to sendRingtone.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending pair is cleared whatever the outcome, including denial.
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * On return to an expandable list, the manager's saved status decides: EXPANDED re-expands,
	 * SAVED loads with a 24-hour maximum age, any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio526205_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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

	/**
	 * Marks that the instance is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll position is read only while it is showing; otherwise no scroll key is
	 * written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollview;
		if (showingTrackInfo && trackInfoView != null) {
			scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Re-reads the player type, binds the audio and cache services, registers the three receivers
	 * and repaints the controls from whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// The START action and PLAYER_TYPE 0 in the bind intent tell the service what is binding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.lorvedex.maherzain.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if it is null, matching onStop, which unregisters it
		// and sets it back to null.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.lorvedex.maherzain.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.lorvedex.maherzain.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already writing, then cancels the cache
	 * sync, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio526205_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested is reset with the bound flag so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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
		// The title and seek bar references are dropped so later code looks the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A tint of -1 means no swatch colour; the controls background is then left unchanged, but the
	 * primary colour is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int tintColor, int primaryColor) {
		if (tintColor != -1) {
			toolbarColor = tintColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle and repeat modes live in this named file, while scroll position and track state go
	 * to the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorvedex.maherzain.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
	}

	/**
	 * Row index from the launch intent to play once the service and playlist are ready; -1 means
	 * none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playing track 0 once the service is ready; consumed by onServiceConnected or
	 * refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	private int lastRotationValue = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * start it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the manager rather than directly from resources; onStop
	 * and onRestart act only when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * True only when the service is bound and its playlist is the same list as this screen's; most
	 * UI updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved JSON if it is younger than maxAge milliseconds; the
	 * receiver answers PLAYLIST_NOT_LOADED by expanding.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.lorvedex.maherzain.Audio526205.PlaylistManager.action.LOAD",
				null, this, Audio526205_PlaylistManager.class);
		loadIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526205_playlist.json");
		loadIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Formats an item for sharing: the title, then album, artist and year in parentheses, then the
	 * uri when the item shows it. For example, title "Intro" with artist "Band" gives "Intro
	 * (Band)", and adding album "LP" gives "Intro (LP, Band)". Without a title the uri alone is
	 * used, and the result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackText = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			String temp = item.title;
			// The separators depend on which fields exist, so no leading comma appears when the
			// album is missing.
			if (hasAlbum || hasArtist || hasYear) {
				temp += " (";
				if (hasAlbum) {
					temp += album;
					if (hasArtist) {
						temp += ", " + artist;
					}
					if (hasYear) {
						temp += ", " + year;
					}
				} else if (hasArtist) {
					temp += artist;
					if (hasYear) {
						temp += ", " + year;
					}
				} else if (hasYear) {
					temp += year;
				}
				temp += ")";
			}
			if (item.showsUri()) {
				if (temp.length() > 0) {
					temp += " ";
				}
				temp += item.uri;
			}
			trackText = temp;
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			trackText = item.uri;
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Before API 23 system settings have no runtime grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the pending pair, then either asks for storage permission (with a rationale dialog
	 * when the system suggests one) or, if already granted, sets the sound at once. Answers arrive
	 * in onRequestPermissionsResult with permissionRequest as the request code.
	 */
	private void requestStoragePermission(int permissionRequest, int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from the field at click time, so it
									// reflects the most recent menu choice.
									ActivityCompat
											.requestPermissions(
													Audio526205.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingRingtoneType = -1;
									break;
								default:
									pendingPermissionRequest = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
							permissionRequest);
			return;
		}
		// Maps menu group 1, 2 or 3 to the RingtoneManager type; other values set nothing.
		int ringtoneTypeToSet = -1;
		switch (permissionRequest) {
		case 1:
			ringtoneTypeToSet = RingtoneManager.TYPE_RINGTONE;
			break;
		case 2:
			ringtoneTypeToSet = RingtoneManager.TYPE_NOTIFICATION;
			break;
		case 3:
			ringtoneTypeToSet = RingtoneManager.TYPE_ALARM;
			break;
		}
		if (ringtoneTypeToSet != -1) {
			sendRingtone(ringtoneType, ringtoneTypeToSet);
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult continues the chain and a refusal clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int permissionRequest,
			int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent permissionIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							permissionIntent.setData(Uri
									.parse("package:com.lorvedex.maherzain"));
							startActivityForResult(permissionIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; a back-press
	 * goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * With -1 the active tint comes from the toolbar theme's text colour; if the theme attribute
	 * is missing, the previous active tint is kept. The inactive tint is derived from the theme,
	 * or equals the active tint when no theme is found.
	 */
	private void applyToolbarTheme(int primaryColor) {
		if (primaryColor == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(
						this, themeRes));
				activeTint = primaryColor;
			}
		} else {
			activeTint = primaryColor;
		}
		inactiveTint = activeTint;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this,
					themeRes), activeTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeTint);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeTint);
		}
	}

	/**
	 * Requires mounted external storage, a valid row, a non-live source, and a phone radio for the
	 * ringtone type; then SetRingtoneService receives the item, folder and type. Each failed check
	 * shows its own toast.
	 */
	private void sendRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			final AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this,
							SetRingtoneService.class);
					ringtoneIntent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM",
							item);
					ringtoneIntent.putExtra(
							"com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent
							.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getTypeLabel(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeLabel), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With the refresh item present, its action view is expanded at once; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean needStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needStart = false;
		}
		startProgressWhenReady = needStart;
	}

	/**
	 * Collapses the spinner if the item exists and drops any remembered request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Gives the manager a playlist shell with this screen's key and modes, then sends EXPAND with
	 * the resource ids and a request to save afterwards. Results arrive as PLAYLIST_EXPANDED or
	 * ERROR broadcasts.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.lorvedex.maherzain.Audio526205.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio526205_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio526205/playlist_967063_245788_526205";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		// The shell must be in place before the intent starts, because the manager reads it
		// through the static setter.
		Audio526205_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio526205_track_files);
		expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio526205_track_titles);
		expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio526205_track_descriptions);
		expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio526205_track_types);
		expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526205_playlist.json");
		expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, scrolls to the saved
	 * row, then runs a pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio526205));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((TrackListAdapter) adapter).setPlaylist(playlist);
			}
		}
		// listIndex is written by savePreferences; 0 is used when nothing was saved yet.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			int trackToPlay;
			if (autoPlayTrack >= 0) {
				trackToPlay = autoPlayTrack;
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				trackToPlay = 0;
			} else {
				return;
			}
			// Auto-play runs only while the service is buffering, or is paused on a different
			// playlist; a service already playing is not interrupted.
			boolean autoPlaying = playlist
					.isSameAs(audioService.getPlaylist());
			if (audioService.isBuffering()
					|| (audioService.isPaused() && !autoPlaying)) {
				playTrack(trackToPlay);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws if a stored name is not a RepeatMode
	 * constant.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Pushes the mode to the service and the playlist, repaints the indicator, then saves the
	 * choice with commit, which writes synchronously.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int primaryColor = ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary);
				repeatView.setColorFilter(primaryColor);
				repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf throws on an unrecognised stored
	 * name.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 (nothing fully visible) saved as 0, plus the
	 * playlist's state and current index.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the mode on both lists and saves it. The service list is reshuffled only when its order
	 * differs from this screen's, so when onServiceConnected has made both fields point at one
	 * object, that object is shuffled once rather than twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean doShuffle = true;
				if (playlist != null) {
					doShuffle = !servicePlaylist.isSameOrder(playlist);
				}
				if (doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A null uri counts as not differing, so onPrepareDialog shows empty info instead of fetching.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch, then on the handler thread removes the progress dialog, composes
	 * the info texts and shows dialog 2. Artist, album and year are set empty so onPrepareDialog
	 * hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingItem = null;
		pendingTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String trackTitle;
					String trackInfoText;
					// With real stream info the stream title follows the item title after a blank
					// line, and the info text lists status, current and total listeners, peak,
					// maximum and bitrate on separate lines.
					if (info != null && info != StreamInfo.none()) {
						String lineEnding = System
								.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackTitle = item.title + lineEnding + lineEnding
									+ info.getStreamTitle();
						} else {
							trackTitle = item.title;
						}
						String statusText;
						// A nonzero online value selects the online status string.
						if (info.online != 0) {
							statusText = getString(R.string.metadata_status_online);
						} else {
							statusText = getString(R.string.metadata_status_offline);
						}
						trackInfoText = statusText
								+ lineEnding
								+ getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(info.currentListeners),
										Integer.valueOf(info.totalListeners))
								+ lineEnding
								+ getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(info.peakListeners))
								+ lineEnding
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(info.maxListeners))
								+ lineEnding
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(info.bitrate));
					} else {
						trackTitle = item.title;
						trackInfoText = "";
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = trackInfoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	// True when the cache service has a file on disk for the given cache path.
	private boolean hasCachedFile(String path) {
		// The service check comes first, so with the cache service unbound the result is false
		// even when the file exists.
		return cacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	// Hands a newly loaded or expanded playlist to the audio service, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null service or a null new list does nothing.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.verifyState();
				// When the service already holds this screen's own instance, the index lookup is
				// skipped. A different playlist makes the method return without handing anything
				// over; a matching one gets the service's current track located in the new list,
				// first as an item and then by uri.
				if (!current.isSameInstance(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// If the service list's index still points at the item actually playing, it is
					// reused; for example, index 3 holding the playing item gives 3 with no
					// search.
					int index = current.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(current.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A failed search leaves -1, which fails isValidIndex, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so rows show the right
				// status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the manager's load, expand, save and error broadcasts by swapping in the new
	 * playlist and refreshing the screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updatePlayer must be computed before the playlist field is replaced. After that,
				// "same as playlist" would compare against the new list and always be true.
				boolean updatePlayer = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap so the loaded list takes on the user's saved
				// shuffle and repeat settings.
				final RepeatMode currentRepeatMode = getRepeatMode();
				final ShuffleMode currentShuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio526205_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// The service is updated before the view refresh, so refreshPlaylistView's
					// auto-play check sees the new list; saving afterwards keeps the JSON file in
					// step.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshControls();
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if ("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is rebuilt from its sources.
				expandPlaylist();
			} else if ("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode currentRepeatMode = getRepeatMode();
				final ShuffleMode currentShuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio526205_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lorvedex.maherzain.Audio526205.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
				// The status name is turned back into an enum, which throws on an unknown name;
				// only ERROR_EXPANDING changes the UI, by hiding the spinner.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						return;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Moves the playlist to the row, looks the item up through the adapter, hands the playlist to
	 * the service and sends PLAY with the index. Without an adapter item or a service nothing is
	 * sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is used without a null check, so this relies on onCreate having found it.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		final AudioItem selected = adapter != null ? (AudioItem) adapter
				.getItem(trackIndex) : null;
		if (selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent
					.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;
			// If not yet bound, the same intent is also used to bind, and onServiceConnected
			// repaints the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * Sends SAVE for the JSON file; the manager reads the list through the static setter, so it is
	 * set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.lorvedex.maherzain.Audio526205.PlaylistManager.action.SAVE",
				null, this, Audio526205_PlaylistManager.class);
		saveIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526205_playlist.json");
		Audio526205_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Reuses one Toast so successive messages replace each other; empty or null text shows
	 * nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Re-finds the seek bar, then either mirrors the service's track, position and duration, or
	 * resets everything to the idle no_track state.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no view is cached or the placeholder is
					// showing, so a message from the ERROR broadcast stays visible.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String pos;
					int position = audioService.getPosition();
					// A position of -1 from the service shows as 0:00; the duration is treated the
					// same way below.
					if (position != -1) {
						seekBar.setProgress(position);
						pos = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						pos = "0:00";
					}
					setCurrentTimeText(pos);
					int duration = audioService.getDuration();
					if (duration != -1) {
						pos = TimeFormatter.format(duration);
					} else {
						pos = "0:00";
					}
					setTotalTimeText(pos);
					if (audioService.isPlaying()) {
						// The updater keeps rescheduling itself every 1000 ms while the service
						// plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar sb,
							int progress, boolean fromUser) {
						// Only user drags seek, so setProgress calls from the updater and
						// broadcasts do not send the player back.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar sb) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service or another playlist playing, the bar is disabled, zeroed and
				// shows the no_track title.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cached title view; onStop and playTrack reset it to null, so the next setTrackTitle looks it
	 * up again.
	 */
	private TextView trackTitleView;

	/**
	 * Records the text in statusText even when the view cannot be found, so later comparisons and
	 * saved state match what was requested.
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

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * A device without a TelephonyManager is treated as having a phone radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The pause button shows only while playing and while the service holds this playlist;
	 * otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playingState) {
		boolean showPause = playingState && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Copies the service position into the bar and label, then reposts itself after 1000 ms while
	 * playback continues, so the loop ends on its own when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				String pos = null;
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					pos = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					pos = "0:00";
				}
				setCurrentTimeText(pos);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible; it is started while
	 * paused and stopped by stopTimeBlink.
	 */
	private Blinker blinkRunner = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(timeBlinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Next visibility the blinker applies; it is flipped after each tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Stops the blinker and leaves the label visible, but only once currentTimeView has been
	 * looked up.
	 */
	private void stopTimeBlink() {
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
