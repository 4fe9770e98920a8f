/*
 * Shows one playlist of audio tracks in a list under a playback control bar, and drives a bound
 * playback service and a bound cache service through start intents and direct calls. The playlist
 * is either built straight from resource arrays in onCreate, or loaded, expanded and saved by a
 * playlist manager service whose outcome comes back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, saves an expandable playlist and cancels the cache sync task. Playback
 * updates (state, position, now-playing text, errors) are applied only while the service holds a
 * playlist equal to this one. A per-track context menu opens a metadata dialog filled by async
 * tasks, sets a track as ringtone, notification or alarm after two permission steps, shares, and
 * manages cache downloads, while shuffle and repeat modes persist in shared preferences.
 */
package com.lorvedex.maherzain;

import android.Manifest;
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity is its own click, track-click and track-menu listener, which is why refreshAdapter
 * passes this three times when it creates the TrackListAdapter.
 */
public class Audio526208 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * -1 means not yet read; onCreate fills it once from AppInfo, and the share paths pass it to
	 * AppInfo.getTitle for the fallback message.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private String statusText;
	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
	 * permission round trip. Both go back to -1 when the flow ends by grant, denial or cancel, and
	 * onActivityResult resumes only when both differ from -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences in every onStart; only DOWNLOAD_FIRST makes
	 * onCreateTrackMenu add the download entries for remote tracks.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyColorTheme, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the toolbar text color.
	 */
	private int colorActive = -536870913;
	private int colorInactive = -536870913;
	/**
	 * serviceBinding is raised before each bindService so that onStart does not issue a second
	 * bind while one is still in flight; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * refreshNeeded decides whether the refresh menu item is kept, and progressPending remembers a
	 * refresh animation requested before that menu item existed; both survive recreation through
	 * the saved instance state.
	 */
	private boolean refreshNeeded;
	private boolean progressPending;
	private boolean playlistExpandable;
	/**
	 * Flipped on every blinker tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * When true, the first of onServiceConnected or refreshAdapter to find both a playlist and a
	 * service starts track 0 and clears it; autoPlayTrack takes precedence.
	 */
	private boolean autoPlayPending;
	private View trackInfoView;
	/**
	 * Track info dialog content, kept in fields so onPrepareDialog can fill the dialog view and
	 * onSaveInstanceState can carry it across recreation.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrack is the track whose metadata the progress dialog (id 3) is fetching, and
	 * infoTask is that running fetch; the progress dialog's cancel and onDestroy cancel it, and
	 * every result path sets both back to null.
	 */
	AudioItem pendingTrack;
	TrackInfoTask infoTask;
	/**
	 * Last stream URI whose metadata lookup is tracked here. isDifferentFromLastBadHtml compares a
	 * URI against it, so a null value never equals a non-null URI and a lookup is always attempted.
	 */
	volatile String lastBadHtml;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheServiceBinding cacheHandle;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted from
	 * metadata callbacks run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Static and shared by all instances; isParentReachable asks it about the "material" value.
	 */
	private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
	private static boolean defaultEnabled = true;
	private boolean retainedForConfig;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
	 * by whichever of onServiceConnected or refreshAdapter gets to it first.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;
	private Audio526208.CacheSyncTask cacheSyncTask;

	/**
	 * On connect it publishes the service, refreshes the controls, and then reconciles playlists:
	 * it adopts the service's instance when the service already holds an equal playlist, or hands
	 * this playlist over when the service holds none, before applying any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The checks below allow for this lookup yielding null, so audioService is tested
			// before each use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateControls();
			// Reconnecting to a paused session of this playlist resumes the blinking time display
			// that the Paused broadcast would otherwise have started.
			if (audioService != null &&
				isThisPlaylistPlaying() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist equal to ours replaces our instance so both share
				// one current index and state; a non-empty but different one is left alone, so
				// another playlist keeps playing and only auto-play below may override it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service had no playlist or an empty one: it receives ours, with auto-play
					// turned off so nothing starts until a track is chosen.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Example: launched with AutoPlayTrack 4, the connection plays track 4 and resets
				// autoPlayTrack to -1 so refreshAdapter cannot start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the persisted modes from getPrefs, which take priority over the
			// playlist's or service's own values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache service at the shared cache file, merges this activity's own
	 * cache file into it, and starts a CacheSyncTask to reconcile cache entries with the playlist;
	 * onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio526208_cache.dat");
			// activity must be assigned before execute, because doInBackground reads everything
			// through that field.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio526208.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Each tick toggles the current-time view; blinker.start is called on entering Paused and
	 * stopBlinking stops it and makes the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends on
	 * its own once playback stops; updateControls starts it again. A position of -1 is written to
	 * the seek bar unchanged while the text shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist reaches the manager through its static setter rather than the intent, and it is
	 * set before the SAVE request is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorvedex.maherzain.Audio526208.PlaylistManager.action.SAVE",
				null,
				this,
				Audio526208_PlaylistManager.class);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526208_playlist.json");
		Audio526208_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs the result and
	 * PLAYLIST_NOT_LOADED falls back to expandPlaylist. updateTime goes out as the max-age extra
	 * in milliseconds; 86400000 is 24 hours.
	 */
	private void loadPlaylist(long updateTime) {
		Intent intent = new Intent("com.lorvedex.maherzain.Audio526208.PlaylistManager.action.LOAD",
				null,
				this,
				Audio526208_PlaylistManager.class);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526208_playlist.json");
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", updateTime);
		startService(intent);
	}

	/**
	 * The request type doubles as the permission request code, so onRequestPermissionsResult
	 * switches on the same 1, 2 and 3. With permission already held the action runs at once;
	 * otherwise a rationale dialog or a direct request follows, and only a grant continues the
	 * action.
	 */
	private void ensureStoragePermission(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									// The request code here is the field, which still holds type
									// as set at the top of this method.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio526208.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// 1, 2 and 3 match the context menu groups for ringtone, notification sound and alarm
			// sound.
			switch (type) {
				case 1:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase()+ "_event";
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant; cancelling by
	 * back or outside touch goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, restores the
	 * list scroll from the per-activity "listIndex" that savePosition writes, and then applies any
	 * pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio526208));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is private to this activity and separate from the getPrefs file that
		// stores the shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play only takes over a service that is buffering, or is paused on a different
			// playlist. Example: service paused on this same playlist, so nothing plays, yet
			// autoPlayTrack still resets to -1 and the request is dropped.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isBuffering() ||
					((audioService.isPaused() && !isSamePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing pending this returns early, leaving autoPlayPending false as it
				// already is.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isBuffering() ||
					((audioService.isPaused() && !isSamePlaylist))) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		// Analytics lookups; the results are not used
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Ringtone needs telephony, and the four download entries
	 * appear only for remote tracks under the DOWNLOAD_FIRST player type.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Remote tracks can be downloaded into the cache when the player type asks for it.
		if (item != null && playerType == PlayerType.DOWNLOAD_FIRST && item.source == AudioItem.Source.REMOTE) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * Moves the playlist's current index first, so that index changes even when playback cannot
	 * start because the adapter has no item or the service is not connected. Otherwise the
	 * playlist goes to the service and a play request carries the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(),
			null,
			this,
			audioService.getClass());
		intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", index);
		startService(intent);
		// Dropping the cached title view makes setTitleText look it up again on its next call.
		titleView = null;
		// The play intent doubles as the bind intent when not yet bound; once connected,
		// onServiceConnected refreshes the controls.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateControls();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int nameId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(nameId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not live, and, for a ringtone, that the device has telephony. Each failed check
	 * shows its own toast; the first full pass starts SetRingtoneService with the track, the
	 * playlist folder and the type.
	 */
	private void setAsRingtoneOrSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view is not found, because updateControls and the state
	 * receiver compare it with the no_track string and onSaveInstanceState keeps it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this one, unlike the title
	 * view and seek bar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Returns false only when the manager exists and reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager still counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Playing is forced to false unless the service holds this playlist, so a different playlist
	 * playing shows the play button. Exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isThisPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!playing) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!playing) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL restores the
	 * shuffle drawable in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int color;
		switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = colorInactive;
				break;
			case SHUFFLE:
				color = colorActive;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable, OFF tinted inactive and the other two active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button == null) {
			return;
		}
		int color;
		switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = colorInactive;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = colorActive;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = colorActive;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Updates our playlist and the service's separately. When both are the same instance,
	 * isSameOrder is already true after our shuffle, so the list is not shuffled twice. The mode
	 * is stored by enum name under PLAYLIST_MODE, where getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		// Menu callers pass null, so only the control-bar toggle shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode while our playlist field is set directly; the mode
	 * is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play pushes the playlist to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Prev and next only move the local cursor and redraw the list while the service is on
			// another playlist. isThisPlaylistPlaying being true implies audioService is set, so
			// the else branch may use it directly.
			if (!isThisPlaylistPlaying()) {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.next) {
			if (!isThisPlaylistPlaying()) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the control bar's background untouched; the text color is
		// always passed on to the color theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(textColor);
	}

	/**
	 * With textColor -1 the active color comes from the toolbar_theme attribute's text color, or
	 * stays as it was when the attribute is missing. The inactive color derives from that theme
	 * and the active color, or equals the active color without a theme. Transport buttons and
	 * texts get the active tint; shuffle and repeat start inactive until their update methods
	 * recolor an active mode.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Resources.Theme darkTheme = ThemeUtils.obtainTheme(this, themeId);
				colorActive = ThemeUtils.getTextColor(darkTheme);
			}
		} else {
			colorActive = textColor;
		}

		colorInactive = colorActive;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Resources.Theme darkTheme = ThemeUtils.obtainTheme(this, themeId);
			colorInactive = ThemeUtils.getInactiveColor(darkTheme, colorActive);
		}

		ImageView imageButton = (ImageView)findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView)findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(colorActive);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(colorActive);
		}
		imageButton = (ImageView)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(colorActive);
		}
	}

	/**
	 * True whenever the service's playlist equals ours, whether it is playing, paused or stopped,
	 * so it gates every service broadcast and control.
	 */
	private boolean isThisPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Needs a connected cache service and a non-empty path naming an existing file.
	 */
	private boolean hasCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	// Brings the service playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With a different service instance equal in content to the new list, the index is carried
		// over, re-found by item then by uri when the service's index disagrees with its current
		// item. Example: service on a track that sits at index 5 of the new list, so index 5
		// becomes current. Unequal content returns without replacing; no service playlist means
		// the new one is installed with no state copied.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.verifyState();
				if (!current.isSameInstance(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied for both an equal instance and an equal copy, so
				// list rows keep showing the right state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs after the cache service connects and walks the playlist, bringing each cache entry in
	 * line with the caching setting, the file on disk and the current playback. It returns whether
	 * anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio526208 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = NetworkState.isCacheEnabled();
				// Pinned or downloaded entries stay valid only while caching is on and the file is
				// present. Queued downloads are pushed only while downloads are allowed.
				boolean downloadEnabled = NetworkState.isDownloadEnabled();
				// With the playback service connected, this branch also queues downloads and
				// rewrites play states; the branch further down only repairs the download flags.
				if (activity.audioService != null) {
					boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistIsCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel from onStop stops the
					// walk between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSame(currentItem);
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// An entry flagged as downloaded loses its flag when caching is off or
							// its file is gone. One still in DOWNLOADED state gets the flag when
							// its file is valid, or drops back to READY otherwise.
							if (cacheItem.downloaded) {
								boolean pinValid = cacheEnabled && activity.hasCachedFile(cacheItem.path);
								if (!pinValid) {
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheValid = cacheEnabled && activity.hasCachedFile(cacheItem.path);
								if (cacheValid) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
								}
								updated = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued entries start downloading only while downloads are allowed
							// and the track is playable and not live. Entries marked playing or
							// streaming that are not this playlist's current track become STOPPED.
							if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
								if (item.isPlayable() && !item.source.isLive()) {
									activity.audioCacheService.startDownload(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!playlistIsCurrent || !isCurrent)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// This playlist's current track takes its state from the service:
						// STREAMING or PLAYING while playing, PAUSED while paused, unchanged
						// otherwise.
						if (playlistIsCurrent && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (!activity.audioCacheService.contains(uri)) {
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						// Without the playback service only flags are repaired; the continue
						// statements skip entries that needed no change, so updated stays false
						// for them.
						if (cacheItem.downloaded) {
							boolean pinValid = cacheEnabled && activity.hasCachedFile(cacheItem.path);
							if (!pinValid) {
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								continue;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean cacheValid = cacheEnabled && activity.hasCachedFile(cacheItem.path);
							if (cacheValid) {
								activity.audioCacheService.setItemFlag(uri, true);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
							}
						} else {
							continue;
						}
						updated = true;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled task leaves the list alone, since onStop may already have torn the
			// activity down.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index; refreshAdapter reads "listIndex" back.
	 * commit writes synchronously.
	 */
	private void savePosition() {
		if (layoutManager == null) {
			return;
		}
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor prefsEdit = prefs.edit();
		if (prefsEdit != null) {
			prefsEdit.putInt("listIndex", position);
			if (playlist != null) {
				prefsEdit.putString("playerState", playlist.playbackState.name());
				prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
			}
			prefsEdit.commit();
		}
	}

	/**
	 * Named file separate from getPreferences; it holds the PLAYLIST_MODE and REPEAT_MODE entries.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorvedex.maherzain.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to SEQUENTIAL when nothing is stored, so the playlist and
	 * service fallbacks apply only when no preferences object is available. valueOf throws on a
	 * stored name that matches no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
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
	 * Same lookup as getShuffleMode with OFF as the default; an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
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

	private void stopBlinking() {
		// After stopping, the view is made visible again, because the last tick may have left it
		// invisible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service holds another playlist, so that
			// playlist's progress never shows here.
			if (!isThisPlaylistPlaying()) {
				return;
			}
			if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
				intent.getIntExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
				// A missing state extra or an unknown name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button and resets progress;
					// Stopped resets everything and blanks the title unless it already reads
					// no_track. Playing refreshes the controls, which also restarts the progress
					// loop; Paused starts blinking. After any state the list is redrawn.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only once the seek bar has been found, since it is not
				// looked up here.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text arriving while the service is
				// stopped blanks the title, unless the title already reads no_track.
				if (text == null ||	text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTitleText(text);
			} else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives file or asset tag results. The activity is held weakly so a pending task does not
	 * keep it reachable, and all dialog work is posted to the activity's handler so it runs on the
	 * main thread.
	 */
	private static class TrackInfoResultListener implements ResultProcessor<BookInfo> {

		private WeakReference<Audio526208> ref = null;
		private AudioItem item = null;

		TrackInfoResultListener(Audio526208 activity, AudioItem selectedItem) {
			ref = new WeakReference<Audio526208>(activity);
			item = selectedItem;
		}

		/**
		 * Clears the task state on the main thread and then shows the info dialog with only the
		 * track title and description.
		 */
		public void onFailed() {
			final Audio526208 activity = ref.get();
			if (activity != null && activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						activity.infoTask = null;
						activity.pendingTrack = null;
						new TrackInfoFailedRunnable(activity, item).run();
					}
				});
			}
		}

		@Override
		public void onResult(final BookInfo info) {
			// The metadata tasks give null when the tags can't be read.
			if (info == null) {
				onFailed();
				return;
			}
			final Audio526208 activity = ref.get();
			if (activity != null && activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						// Dismisses the progress dialog first so the info dialog replaces it; the
						// info fields are filled before showDialog so onPrepareDialog reads the
						// new values.
						activity.removeDialog(3);
						activity.trackInfoTitle = info.getTitle();
						activity.trackInfoArtist = info.artist;
						activity.trackInfoAlbum = info.album;
						activity.trackInfoYear = info.year;
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = item.description;
						activity.trackInfoScrollY = 0;
						activity.trackInfoShowing = true;
						activity.showDialog(2);
						activity.infoTask = null;
						activity.pendingTrack = null;
					}
				});
			}
		}
	}

	/**
	 * Receives live-stream metadata. A result goes to showTrackInfo; a failure stores its string
	 * in lastBadHtml, and onPrepareDialog compares that field with the stream uri to decide
	 * whether to fetch again.
	 */
	private static class StreamInfoListener implements MetadataFetchTask.AudioItemListener {

		private WeakReference<Audio526208> ref;
		private AudioItem item;

		StreamInfoListener(Audio526208 activity, AudioItem item) {
			ref = new WeakReference<Audio526208>(activity);
			this.item = item;
		}

		@Override
		public void onResult(StreamInfo info) {
			Audio526208 activity = ref.get();
			if (activity != null) {
				activity.showTrackInfo(item, info);
			}
		}

		@Override
		public void onFailure(String html, int failType) {
			Audio526208 activity = ref.get();
			if (activity != null) {
				activity.lastBadHtml = html;
			}
		}
	}

	/**
	 * Fallback dialog: the title and description come from the track and the other fields are
	 * blanked, so onPrepareDialog hides their rows.
	 */
	private static class TrackInfoFailedRunnable implements Runnable {

		private Audio526208 activity;
		private AudioItem item;

		TrackInfoFailedRunnable(Audio526208 activity, AudioItem selectedAudioItem) {
			this.activity = activity;
			item = selectedAudioItem;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.trackInfoShowing = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Posted by onPrepareDialog when the progress dialog has no track to fetch, so the dialog is
	 * removed after its prepare call returns.
	 */
	private static class NoPendingTrackRunnable implements Runnable {

		private Audio526208 activity;

		NoPendingTrackRunnable (Audio526208 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * Without metadata, or with the none value, only the item title is used. Otherwise the stream
	 * title follows the item title after two line breaks, e.g. "Radio" and "Song" give "Radio", a
	 * blank line, then "Song"; status, listeners, peak, max and bitrate form the block that fills
	 * trackInfoShoutcast.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		if (info != null && info != StreamInfo.none()) {
			String eol = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title+eol+eol+info.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(getString(info.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline));
			sb.append(eol);
			sb.append(getString(R.string.metadata_current_listeners,
					info.currentListeners,
					info.totalListeners));
			sb.append(eol);
			sb.append(getString(R.string.metadata_peak_listeners,
					info.peakListeners));
			sb.append(eol);
			sb.append(getString(R.string.metadata_max_listeners,
					info.maxListeners));
			sb.append(eol);
			sb.append(getString(R.string.metadata_bitrate,
					info.bitrate));
			shoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Task state is cleared at once because this can be called from the task's callback; dialog
	 * changes are posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * One toast instance is reused, so each message updates and re-shows the same toast.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private boolean isDifferentFromLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Loaded and expanded results follow the same steps: note whether the service had no playlist
	 * or one equal to the old list, install the manager's playlist with the persisted modes, sync
	 * the service, redraw the list and icons, and hand the new list to the service when it was the
	 * same. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = false;

				// Only adjust the current playlist for app playback if they are the same
				if (audioService != null) {
					// samePlaylist is computed before playlist is replaced, since the comparison
					// must be against the old list.
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
						samePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio526208_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only a loaded list is saved here; the expand request itself asks the manager
					// to save after expanding.
					savePlaylist();

					if (samePlaylist) {
						// samePlaylist is true only with a connected service, so audioService is
						// set here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null &&
						isThisPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;

				// Only adjust the current playlist for app playback if they are the same
				if (audioService != null) {
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
						samePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio526208_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops whether or not the manager had a playlist ready.
				stopRefreshAnimation();
			} else if ("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING stops the
					// refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Inflates the controls, wires their listeners, sets up the list, restores saved dialog and
	 * menu state, reads the auto-play extra, and then builds the playlist at once or asks the
	 * manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio526208_activity_title);
		boolean showingTrackInfo = false;

		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with whatever id its own layout declares.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// A restored pendingTrack also counts as the info dialog showing, which makes the load
		// request below use a max age of 0.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is not already loading, an expandable playlist is loaded through the
		// manager and any other is built synchronously from the resource arrays and shown. If it
		// is loading, only the expandability is recomputed on a fresh start, and the refresh
		// animation resumes when it is expanding.
		if (!Audio526208_PlaylistManager.isLoading(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio526208_track_types,
					R.array.Audio526208_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: a fresh start with no dialog sends 86400000 (24 hours); recreation with
				// the info dialog open or pending sends 0.
				long updateTime = (!trackInfoShowing && !showingTrackInfo ? 86400000L : 0L);
				loadPlaylist(updateTime);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio526208/playlist_967063_245788_526208";
				playlistExpander = playlistExpander.withResources(this,
					R.array.Audio526208_track_files,
					R.array.Audio526208_track_titles,
					R.array.Audio526208_track_descriptions,
					R.array.Audio526208_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerName = this.getClass().getName();
				playlist = playlistExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio526208_track_types,
						R.array.Audio526208_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio526208_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.attachBanner(this, adContainer);

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyColorTheme take colors from the toolbar theme; onToolbarSwatchReady may
		// replace them.
		applyColorTheme(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio526208_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Id 2 builds the track info dialog and keeps its view in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState, and OK or cancel clear trackInfoShowing. Id 3 builds the progress
	 * dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {

			case 2: { // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialogInterface, int i) {
										trackInfoShowing = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			}

			case 3: { // Progress
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}
		}

		if (dialog != null) {
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // Show track info
			if (trackInfoShowing && trackInfoView != null) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}


				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after layout, when the description's
							// height is known.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // Progress
			AudioItem track = pendingTrack;
			if (track == null) {
				if (handler != null) {
					handler.post(new NoPendingTrackRunnable(this));
				}
				return;
			}
			// A live stream is fetched unless its uri equals lastBadHtml, in which case the dialog
			// opens at once without stream data.
			if (track.source.isLive()) {
				if (isDifferentFromLastBadHtml(track.uri)) {
					pendingTrack = track;
					StreamInfoListener listener = new StreamInfoListener(this, track);
					MetadataFetchTask task = new MetadataFetchTask(listener);
					infoTask = task;
					task.execute(track.uri);
				} else {
					showTrackInfo(track, StreamInfo.none());
				}
			} else {
				pendingTrack = track;
				TrackInfoResultListener listener = new TrackInfoResultListener(this, track);
				// Assets are opened through the asset manager, prefixed with the playlist folder
				// when one is set; e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3". An
				// IOException posts the fallback dialog.
				if (track.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					infoTask = task;
					try {
						String path = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						task.execute(this.getAssets().openFd(path));
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new TrackInfoFailedRunnable(this, track));
						}
					}
				} else {
					StreamMetadataTask task = new StreamMetadataTask(listener);
					infoTask = task;
					task.execute(track.uri);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Collapsing the refresh item's action view ends the animation and clears any queued request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Without the menu item, the request is queued in progressPending and onCreateOptionsMenu
	 * starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Builds a playlist carrying the same key and persisted modes, hands it to the manager through
	 * the static setter, then sends the resource array ids and the file name with a
	 * save-after-expanding flag. PLAYLIST_EXPANDED or ERROR later stops the animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorvedex.maherzain.Audio526208.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio526208_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio526208.this);
		playlistExpander.key = "Audio526208/playlist_967063_245788_526208";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerName = this.getClass().getName();
		Playlist expandingPlaylist = playlistExpander.build();
		Audio526208_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526208_track_files);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526208_track_titles);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526208_track_descriptions);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526208_track_types);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526208_playlist.json");
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio526208_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent audioServiceIntent = new Intent("com.lorvedex.maherzain.audio.action.START",
					null,
					this,
					AudioService.class);
			audioServiceIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvedex.maherzain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateControls();
	}

	/**
	 * The seek bar is looked up again on every call. Without a connected service on this playlist
	 * everything resets to the idle no_track state; otherwise the bar's range becomes the track
	 * duration and the progress loop restarts while playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isThisPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the text only while it reads no_track or the title
				// view has not been looked up again since it was dropped, so an error or stream
				// text is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				// Example: a duration of -1 shows "0:00" as the total time.
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only on this playlist's session;
					// programmatic progress updates pass fromUser false and are ignored.
					if (fromUser && audioService != null) {
						if (isThisPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshAdapter can scroll back after
		// recreation.
		savePosition();
		retainedForConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio526208_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Audio526208.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// The message prefers the service's current title plus its uri when shown, then
				// the playlist's current item, then the app title as a last fallback.
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				break;
			default:
				handled = false;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Joins artist, album and year with ", " inside parentheses after the title and appends the
	 * uri when the item shows it; without a title only the uri is used. Example: title "T", artist
	 * "A", year "1999" gives "T (A, 1999)". The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				text = title;
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", "+album;
						}
						if (haveYear) {
							text += ", "+year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", "+year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (item.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework keeps state for a configuration change; onPause sets it back to
		// false.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Attaches the banner again once the delayed ad load runs.
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.attachBanner(this, adContainer);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. On return with the
		// setting granted, the storage step resumes for the remembered track; otherwise the
		// remembered request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int type, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type from ensureStoragePermission; a grant continues
		// with the remembered track. The pending fields are cleared afterwards for every code,
		// including those passed on to super.
		switch(type) {
			case 1: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(type, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position set in onCreateTrackMenu, and the group id selects the
		// action.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Group 6 records the track and shows the progress dialog, whose onPrepareDialog starts
		// the metadata fetch.
		if (groupId == 6) { // Display audio track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.source.isLive();
					pendingTrack = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone, notification and alarm first need the write-settings permission, then
			// storage permission, before the sound is set.
			case 1: { // Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			}
			case 2: { // Notification Sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			}
			case 3: { // Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			}
			case 4: { // Share
				if (!shareEnabled) {
					return true;
				}
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String text = buildNowPlayingText(item);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
				return true;
			}
			// Builds a play intent for this track, with the playlist id, the manager's action
			// prefix, an optional title and a PendingIntent that reloads the saved playlist, wraps
			// it in a PendingIntent, and passes it to a download with autoplay, directly when the
			// cache service is bound or through a start intent otherwise.
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isPlayable() && !item.source.isLive()) {
						// Each PendingIntent gets its own request code from IdGenerator, since
						// equal intents with equal request codes would be treated as the same
						// PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.lorvedex.maherzain.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
								Audio526208_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lorvedex.maherzain.extra.TITLE", title);
						}
						Intent loadIntent = Audio526208_PlaylistManager.createLoadIntent(this,
								"Audio526208_playlist.json");
						playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
							intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
							intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			// Downloads without autoplay, directly through the bound cache service or through a
			// DOWNLOAD start intent when it is not bound.
			case 12: { // Cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isPlayable() && !item.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri);
						} else {
							Intent intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
							intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			case 13: { // Discard
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			}
			case 14:
			// Playing breaks out of the switch, so these groups reach the analytics lookups after
			// it.
			case 15: { // Play
				playTrack(position);
				break;
			}
			case 16: { // Pause track
				// Pause and stop act only when the row is the current track of the service's
				// playlist and that playlist equals ours.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 17: { // Stop track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 18: { // Rewind track
				// Rewind seeks to 0 when the row is the current track, and resets its stored cache
				// progress either way when the cache service is bound; the list redraws only if
				// something changed.
				if (audioService != null && playlist != null) {
					boolean sameCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					boolean updated = false;
					if (sameCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached file directly when the cache service is bound, or through a
			// DELETE start intent otherwise.
			case 19: { // Delete cached file
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Before API 23 writing settings needs no runtime grant, so this is true; from API 23 the
	 * system's canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean enabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				enabled = false;
			}
		}
		return enabled;
	}

	/**
	 * Remembers the request and explains it. OK opens the system write-settings screen for this
	 * package with request code 50, handled in onActivityResult; any other button or cancel drops
	 * the request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorvedex.maherzain"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

}
