/*
 * Runs an audio playlist screen. It builds or loads a playlist of tracks, binds to a playback
 * service and a cache service, and mirrors their state in a seek bar, play/pause buttons, a title
 * line and a scrolling track list. onStart binds both services and registers three local broadcast
 * receivers. onStop saves the playlist file when it is expandable, cancels the cache sweep,
 * unbinds and unregisters, so service broadcasts only reach the screen between those two calls.
 * Loading and expanding the playlist happen in a separate manager service; results come back
 * through that manager's static playlist holder plus a broadcast. Shuffle and repeat choices are
 * stored in shared preferences and pushed to both the local playlist and the service's copy, while
 * a per-track context menu drives sound assignment, sharing, track info dialogs and downloads.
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

import java.io.File;
import java.io.IOException;

public class Audio526204 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, onStop
	 * unregisters it and sets it back to null, so the null check in onStart prevents a double
	 * registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing; several places
	 * compare it with the no_track string before overwriting, and it is saved and restored across
	 * recreation.
	 */
	private String statusText;
	/**
	 * Null until playerConnection connects; set back to null only in onDestroy, so it can outlive
	 * the binding that produced it.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo once, and it is later used to
	 * build the fallback share text.
	 */
	int accentColor = -1;
	private static boolean enabled = true;
	/**
	 * Track whose info is being fetched behind progress dialog 3; it is saved as a parcelable so a
	 * fetch still pending at recreation is known to onCreate, and showTrackInfo clears it once
	 * results arrive.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch for dialog 3; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Together with pendingTrackIndex, carries a requested sound assignment across the
	 * write-settings screen and the storage permission prompt; holds one of the REQUEST_* codes,
	 * and -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; consumed once, by
	 * refreshPlaylistAdapter or by onServiceConnected, whichever runs with a bound service first,
	 * and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * When true, the next adapter refresh or service connection starts track 0 if the service is
	 * stopped, or is paused on another list; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Dialog 2 state: whether it is on screen, its scroll offset, and the texts it shows; all of
	 * these are saved in onSaveInstanceState and restored in onCreate so the dialog can reappear
	 * with the same content.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A live stream whose uri equals this value skips the metadata fetch in onPrepareDialog and
	 * shows empty stream info instead; volatile so that a write from another thread is seen by the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Remembers that the refresh progress should show even though the options menu has not been
	 * created yet; onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for playlists that can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean retainingConfig;
	private boolean playlistExpandable;
	/**
	 * Static, so one helper instance serves every instance of this screen; isParentReachable
	 * consults it with parentTag.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * This screen's own playlist, which can differ from the list the playback service holds;
	 * isPlaylistPlaying compares the two, and most playback UI only reacts when they match.
	 */
	private Playlist playlist;
	private CacheServiceBinding cacheLoader;
	/**
	 * Re-read from preferences on each onStart; only DOWNLOAD_FIRST adds the download entries to
	 * the track context menu.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService cacheService;
	/**
	 * View references filled lazily by the setters below; onStop clears titleView and seekBar so
	 * the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is created on first use and reused, with its text replaced each time, by
	 * showToast.
	 */
	private Toast toast = null;
	/**
	 * ARGB tints for the control icons and texts; both start equal and are replaced by
	 * applyThemeColors, which derives the inactive one from the active one.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * playerBound is true between connection and onStop; bindingRequested is set before
	 * bindService and blocks a second bind request while the first is still in flight; onStop
	 * clears both after unbinding.
	 */
	private boolean playerBound = false;
	private boolean cacheBound;
	private boolean bindingRequested = false;
	/**
	 * Switches for the context menu entries; each one is checked both when the menu is built and
	 * when an entry is selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private CacheUpdateTask cacheTask;
	/**
	 * Visibility flag flipped on every Blinker tick to flash the current time while paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate; -1 if no display was available.
	 */
	private int rotation = -1;

	/**
	 * First step of a sound assignment when the app may not write system settings: it stores the
	 * request, then asks the user. OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult resumes from there through requestStorageAndSetSound.
	 * Cancel, any other button, or dismissing the dialog clears the pending request so a later
	 * settings result does nothing.
	 */
	private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri makes the settings screen open on this app's own
							// entry rather than on a list of apps.
							intent.setData(Uri.parse("package:com.lorvedex.maherzain"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Fills the dialog 2 fields for an item. Stream info is used only when it is neither null nor
	 * the StreamInfo.none() instance, which is compared by reference. With info, a non-empty
	 * stream title is appended after a blank line: an item "Radio" with stream title "Song" gives
	 * "Radio", an empty line, then "Song". The stream section lists status, current/total
	 * listeners, peak, max and bitrate on separate lines. Artist, album and year are always
	 * blanked, so onPrepareDialog hides those rows, and the description is taken from the item.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String newDescription = "";
		if (info != null && info != StreamInfo.none()) {
			String lineSep = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle =
						item.title + lineSep + lineSep + info.getStreamTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			newDescription =
					this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
							this.getString(R.string.metadata_current_listeners, info.currentListeners,
									info.totalListeners) + lineSep +
							this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
							this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
							this.getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = newDescription;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Final step of a track info fetch. The task and pending item are cleared first so the
	 * progress dialog's cancel listener finds no task, and onSaveInstanceState no longer saves a
	 * pending fetch. The dialog work is posted to the handler, created on the UI thread with the
	 * activity, so it runs there in order: progress dialog 3 is removed, the fields are filled,
	 * the scroll offset is reset to the top, and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				fillTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isDifferentFromLastHtml(item.uri);
			}
		});
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals lastBadHtml.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
	 * getPreferences, which stores the list position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.lorvedex.maherzain.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when the key is missing. valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name; applyRepeatMode
	 * only ever stores name() values. The later fallbacks, playlist, then service, then OFF, are
	 * used only when no mode was read.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getSavedRepeatMode for the shuffle mode, under the PLAYLIST_MODE key, with
	 * SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}
		return playlistMode;
	}

	/**
	 * SHUFFLE tints the shuffle button with the active color; SEQUENTIAL and any other value set
	 * the shuffle drawable and keep the inactive tint. Nothing happens when the button is not in
	 * the layout.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = inactiveColor;
			switch (playlistMode) {
			case SHUFFLE:
				color = activeColor;
				break;

			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, shuffling it when the mode is SHUFFLE, and
	 * then to the service's playlist. The service list is shuffled only when there is no local
	 * playlist or isSameOrder reports a difference, so a list already shuffled above is not
	 * shuffled a second time. The choice is then written synchronously with commit, and a
	 * non-empty message is shown as a toast.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !serviceList.isSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both repeat modes other than OFF get the active tint; ONE_TRACK also switches to the
	 * repeat-one drawable. The tint applied by the last statement replaces any filter set inside
	 * the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = inactiveColor;
			switch (repeatMode) {
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case OFF:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service before the local playlist, then updates the icon,
	 * persists the mode name under REPEAT_MODE with commit, and shows a non-empty message as a
	 * toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Request codes 1 to 3 are the REQUEST_* values that requestStorageAndSetSound passes to
	 * requestPermissions, so each grant maps back to its RingtoneManager type. setSoundFromTrack
	 * reads pendingTrackIndex before the pending state is cleared below; the pending state is
	 * cleared for every code, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION_SOUND_PERMISSION:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM_SOUND_PERMISSION:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		// Other permissions...
		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}

		// Clear pending data after permission grant or denial.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Second step of a sound assignment: it needs WRITE_EXTERNAL_STORAGE. ringtoneType here is a
	 * REQUEST_* code, not a RingtoneManager type, and it doubles as the permission request code.
	 * If the permission is missing, either a rationale dialog is shown first or the permission is
	 * requested directly, and onRequestPermissionsResult finishes the job. If it is already
	 * granted, the sound is set at once and the pending state is cleared.
	 */
	private void requestStorageAndSetSound(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// Request WRITE_EXTERNAL_STORAGE.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an educational UI explaining why the permission is needed.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio526204.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneType);
									break;

								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		}
		else {
			// Permission has already been granted
			switch (pendingRingtoneType) {
			case REQUEST_RINGTONE_PERMISSION:
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_SOUND_PERMISSION:
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Clear pending data.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or an outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast's text is replaced and shown
	 * again.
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
	 * Static helper taking the activity explicitly; it finds the seek bar if it has not been
	 * cached yet, sets it to 0 and sets the current time label to "0:00".
	 */
	private static void resetSeekBar(Audio526204 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Background pass that reconciles the cache service's entries for the tracks of this playlist
	 * with the files on disk and with the player's state. cacheConnection sets the activity field
	 * before execute, and onStop cancels the task. The loop checks isCancelled before each track,
	 * and onPostExecute refreshes the list only when the pass was not cancelled and changed
	 * something.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Object> {
		Audio526204 activity;

		@Override
		protected final Object doInBackground(Void[] params) {
			boolean changedAnything = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean networkEnabled = NetworkState.isAvailable();
				boolean downloadsEnabled = NetworkState.isDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is not holding this playlist, playingItem is the empty
					// item, so no track counts as the current one.
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem =
							playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean thisItem = item.isSame(playingItem);
							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// A downloaded flag stays only while the network is available and
								// the cached file exists; for example, a deleted cache file gets
								// its flag cleared and marks the pass as changed.
								if (cacheItem.downloaded) {
									boolean cacheValid =
											networkEnabled && activity.cacheService != null &&
													cacheItem.path != null && cacheItem.path.length() > 0 &&
													new File(cacheItem.path).exists();
									if (!cacheValid) {
										activity.cacheService.setItemFlag(path, false);
										changedAnything = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid =
											networkEnabled && activity.cacheService != null &&
													cacheItem.path != null && cacheItem.path.length() > 0 &&
													new File(cacheItem.path).exists();
									if (cacheValid) {
										activity.cacheService.setItemFlag(path, true);
									}
									else {
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.READY);
									}
									changedAnything = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued tracks start downloading only when downloads are enabled
								// and the track is playable and not a live stream.
								if (downloadsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isPlayable() && !item.source.isLive()) {
										activity.cacheService.startDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistPlaying || !thisItem) {
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
										changedAnything = true;
									}
								}
							}
							// The current track of the playing playlist is marked STREAMING or
							// PLAYING while audio runs, or PAUSED while paused; this runs whether
							// or not the cache already knew the track.
							if (playlistPlaying && thisItem) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setItemStatus(path,
											activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
													: CacheItem.CacheState.PLAYING);
									changedAnything = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									changedAnything = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.downloaded) {
									boolean cacheValid =
											networkEnabled && activity.cacheService != null &&
													cacheItem.path != null && cacheItem.path.length() > 0 &&
													new File(cacheItem.path).exists();
									if (!cacheValid) {
										activity.cacheService.setItemFlag(path, false);
										changedAnything = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid =
											networkEnabled && activity.cacheService != null &&
													cacheItem.path != null && cacheItem.path.length() > 0 &&
													new File(cacheItem.path).exists();
									if (cacheValid) {
										activity.cacheService.setItemFlag(path, true);
									}
									else {
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.READY);
									}
									changedAnything = true;
								}
							}
						}
					}
				}
			}
			// Boxed so that onPostExecute can unbox it; the value is true when any cache entry was
			// updated.
			return new Boolean(changedAnything);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObj) {
			if (!isCancelled()) {
				boolean changedAnything = (Boolean) resultObj;
				if (changedAnything) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the seek bar and current time label to the service's position. It reschedules itself
	 * on the seek bar every 1000 ms only while the service reports playing, so the loop ends on
	 * its own after a pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Gives "audio_event", the lowercased category name plus the "_event" suffix.
	 */
	private static String getEventName() {
		return categoryName.toLowerCase() + "_event";
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so later comparisons and saved state
	 * follow the last requested title.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The caller's flag counts only when the service holds this screen's playlist, so audio from
	 * another list shows Play here. Exactly one of Play and Pause is visible afterwards, as long
	 * as both buttons are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Visibility is restored because a stopped blink may have left the time label invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time label between visible and invisible while playback is
	 * paused; Paused broadcasts and service connections start it, and stopBlinking ends it.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * True only when both the service and the local playlist exist and the service's list isSameAs
	 * the local one; it says which list the service holds, not whether audio is running.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Hands newPlaylist to the playback service while keeping its position. If the service's list
	 * is not the activity's current instance, the new list is adopted only if it isSameAs the
	 * service's list; otherwise the method returns and the service keeps its list. The index is
	 * carried over from the service, or found again by item and then by uri. Example: the
	 * service's list is at index 2, but its current item is at index 4 of the new list, so the new
	 * list's current index becomes 4. The service's playback state is copied onto the new list
	 * before it is installed.
	 */
	private static void adoptPlaylist(Audio526204 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.verifyState();
				if (!serviceList.isSameInstance(activity.playlist)) {
					if (serviceList.isSameAs(newPlaylist)) {
						int newIndex = serviceList.getCurrentIndex();
						if (newIndex == -1 ||
								!AudioItem.areSame(serviceList.getItem(newIndex), activity.audioService.getCurrentItem())) {
							AudioItem current = activity.audioService.getCurrentItem();
							if (current != null) {
								newIndex = newPlaylist.indexOf(current);
								if (newIndex == -1) {
									newIndex = newPlaylist.indexOf(current.uri);
								}
							}
							else {
								newIndex = -1;
							}
						}
						if (newPlaylist.isValidIndex(newIndex)) {
							newPlaylist.setCurrentIndex(newIndex);
						}
					}
					else {
						return;
					}
				}
				newPlaylist.playbackState = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist(newPlaylist);
			// A fresh playlist starts the service from index 0 again, so an earlier start index does
			// not carry over to it.
			activity.audioService.startIndex = 0;
		}
	}

	/**
	 * Brings the seek bar, buttons, times and title in line with the service. It always looks up
	 * the seek bar again. With no service, or with the service holding another list, everything is
	 * reset to zero and the no_track title. Otherwise the bar covers the track duration, and -1
	 * positions or durations show "0:00". The title is replaced only while it is empty or
	 * no_track, so now-playing or error text survives. The progress loop starts when audio is
	 * playing.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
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
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags act: they seek the service when it holds this list, and always
				// update the time label, so programmatic setProgress calls never cause a seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (!fromUser || audioService == null) {
							return;
						}
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Translates player broadcasts into UI updates. Every broadcast is ignored while the service
	 * holds a different list. The STATE extra must be a PlaybackState constant name, because
	 * valueOf throws on null or on any other string.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
				intent.getIntExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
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

				// A full refresh here picks up the new duration and restarts the progress loop.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				// Stopping clears the title only when it shows something other than no_track,
				// leaving that placeholder in place.
				case Stopped:
					resetSeekBar(Audio526204.this);
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
					}
					break;

				default:
					break;
				}
				// Every state change redraws the list, so per-row playing and paused markers
				// follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track; a stopped player blanks any other title
				// instead of showing the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update.
			}
			else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes playlist results from the manager service, which travel in its static holder rather
	 * than in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it tells whether the service
				// was following the old list, or had no list at all.
				boolean playingCurrent = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist tempList = Audio526204_PlaylistManager.getLoadedPlaylist();
				if (tempList != null) {
					// Saved modes override whatever the loaded list carries; after adoption the
					// file is saved again and the service is pointed at the new list if it was
					// following the old one.
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(Audio526204.this, playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylistFile();
					if (playingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					// After a reload the paused blink has to be restarted, because
					// updatePlaybackUi does not start it.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed or outdated load falls back to expanding the playlist from the bundled
				// resources.
				expandPlaylist();
			}
			else if ("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, minus the save, because expandPlaylist asks
				// the manager to save after expanding; the refresh progress is hidden whether or
				// not a list came back.
				boolean playingCurrent = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist tempList = Audio526204_PlaylistManager.getLoadedPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(Audio526204.this, playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (playingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only an expansion error
				// needs handling, since it hides the refresh progress.
				String playlistStatus = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int toolbarColor;

	/**
	 * -1 means no background color was found; the text color is handed on either way, with -1
	 * telling applyThemeColors to use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int text) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout controlsLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(text);
	}

	/**
	 * Picks the active tint from the given text color, or from the toolbar theme when it is -1,
	 * and derives the inactive tint from the theme. Play, pause, previous, next and the texts get
	 * the active tint. Shuffle and repeat start inactive until updateShuffleIcon or
	 * updateRepeatIcon recolor them.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
			}
		}
		else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else; every caller passes one of those constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String title = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			title = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			title = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			title = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return title;
	}

	/**
	 * Runs the checks in order: external storage mounted, playlist present, index valid, track not
	 * a live stream, and phone service present for ringtones only. Each failure shows a long toast
	 * naming the sound type where possible. On success, SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setSoundFromTrack(int trackIndex, int ringtoneType) {
		String extState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the list adapter the first time and afterwards swaps the playlist into it, then
	 * scrolls to the listIndex saved by savePlaylistState. With a bound service, a pending
	 * autoPlayTrack is consumed: it plays only when the service is stopped, or paused on another
	 * list, and is cleared either way. Without an autoplay, a pending refresh starts track 0 under
	 * the same condition. Without a bound service both requests stay pending for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		boolean playingCurrent = false;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio526204));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listVisibleIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listVisibleIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				playingCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!refreshPending) {
				// Returns before the refreshPending reset, which is harmless because the flag is
				// already false here.
				return;
			}
			else if (refreshPending) {
				playingCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingCurrent)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; otherwise a device whose phone
	 * type is PHONE_TYPE_NONE, such as a tablet with no cellular radio, has none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Writing system settings needs a runtime grant only from API 23 (Marshmallow) on; older
	 * versions always allow it.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Expands the refresh item's action view to show progress; if the options menu does not exist
	 * yet, the request is remembered in startProgressWhenReady so onCreateOptionsMenu can replay
	 * it.
	 */
	private void showRefreshAction() {
		boolean canStartProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			canStartProgress = false;
		}
		startProgressWhenReady = canStartProgress;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks the shuffle and repeat radio items that match the saved modes each time the menu is
	 * about to show; a repeat mode not in the switch leaves repeat_mode_off checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleHeading = menu.findItem(R.id.shuffle_mode);
		if (shuffleHeading != null) {
			SubMenu shuffleMenu = shuffleHeading.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
				int itemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatHeading = menu.findItem(R.id.repeat_mode);
		if (repeatHeading != null) {
			SubMenu repeatMenu = repeatHeading.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The dialog scroll offset is read from the live view only while dialog 2 is showing;
	 * otherwise the last stored offset is not written, and onCreate then reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// The key must match the one read in onCreate.
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View layout = trackInfoView.findViewById(R.id.scrollview);
			if (layout != null) {
				trackInfoScrollY = layout.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Share is pinned to the action bar when enabled and removed otherwise. The refresh item stays
	 * only for expandable playlists, and a progress request saved before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Menu commands. Shuffle items are not marked handled, so they are also offered to the
	 * superclass, whose answer then decides the return value. Repeat items count as handled only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Intent intent;
		Playlist.ShuffleMode shuffleMode = null;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			applyShuffleMode(shuffleMode, null);
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			applyShuffleMode(shuffleMode, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				applyRepeatMode(repeatMode, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				applyRepeatMode(repeatMode, null);
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.OFF;
				applyRepeatMode(repeatMode, null);
			}
			break;

		case R.id.share:
			// Share text prefers the service's current track, as the listening_to string plus an
			// optional uri, then the local current item through describeTrack, and finally the app
			// title.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null &&
						playingItem.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += playingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
			}
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				// Stopping goes through startService with the service's stop action rather than a
				// direct call.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		default:
			break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves the list position on every pause and clears the flag that
	 * onRetainCustomNonConfigurationInstance set for a configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (for example an empty
	 * list), plus the playlist's playback state and current index, in this activity's private
	 * preferences. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Called during a configuration change before the old instance is destroyed; the flag records
	 * that the change is in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Plays a track of this screen's playlist. The item is looked up through the adapter, so
	 * nothing happens until the adapter exists and has that index, or while no service reference
	 * is held. The service gets the playlist with startIndex 0 and autoplay off, then a play
	 * action carrying the index. titleView is dropped so the next title update finds the view
	 * again. If the binding was dropped, the same intent is used to bind again; otherwise the UI
	 * is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem trackItem =
				(adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				titleView = null;
				if (!playerBound) {
					bindingRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four bundled resource arrays. A
	 * playlist built from an expander, with the same key as onCreate and the saved modes, is
	 * placed in the manager's static holder before the request. The result returns as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorvedex.maherzain.Audio526204.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio526204_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio526204/playlist_967063_245788_526204";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerName = getClass().getName();
		Audio526204_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio526204_track_files);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio526204_track_titles);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio526204_track_descriptions);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio526204_track_types);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526204_playlist.json");
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Asks the manager service to load the saved playlist file. onCreate passes 86400000 ms (24
	 * hours), or 0 while the track info dialog is being restored, and onRestart passes 24 hours.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent =
				new Intent("com.lorvedex.maherzain.Audio526204.PlaylistManager.action.LOAD",
						null, this, Audio526204_PlaylistManager.class);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526204_playlist.json");
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views, listeners and the list, restores saved state, and then picks how the
		// playlist arrives. If the manager is already loading, for example after a rotation, no
		// new request is made and the result comes by broadcast. Otherwise an expandable playlist
		// is loaded from its file, and a fixed one is built at once from resources.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio526204_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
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
		// True while the track info dialog is shown or its data is still loading.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still pending also counts as restoring, so the playlist load below
			// is asked with a zero maximum age.
			if (pendingItem != null) {
				restoringTrackInfo = true;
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

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// Only a non-negative index is acted on later; -1 means no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// Skipping a new request while the manager is loading avoids starting a second load for
		// the same playlist.
		if (!Audio526204_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio526204_track_types,
					R.array.Audio526204_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio526204/playlist_967063_245788_526204";
				expander =
						expander.withResources(this, R.array.Audio526204_track_files,
								R.array.Audio526204_track_titles,
								R.array.Audio526204_track_descriptions,
								R.array.Audio526204_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio526204_track_types,
						R.array.Audio526204_track_files);
				// Recomputed only on a fresh start; after recreation the saved flags are kept.
				needRefreshAction = playlistExpandable;
			}
			if (Audio526204_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attachBanner(this, contentAdLayout);

		Display display = (((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each section (artist, album, year, stream
	 * info, description) shows its heading, rule and text only when the text is non-empty. The
	 * saved scroll offset is applied after layout by posting to the scroll view, and only when a
	 * description is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);
				titleText.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView layoutText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (layoutText != null) {
					layoutText.setText(trackInfoArtist);
					layoutText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (layoutText != null) {
					layoutText.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			layoutText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (layoutText != null) {
					layoutText.setText(trackInfoAlbum);
					layoutText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (layoutText != null) {
					layoutText.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			layoutText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (layoutText != null) {
					layoutText.setText(trackInfoYear);
					layoutText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (layoutText != null) {
					layoutText.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			layoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (layoutText != null) {
					layoutText.setText(trackInfoShoutcast);
					layoutText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (layoutText != null) {
					layoutText.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			layoutText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (layoutText != null) {
					layoutText.setText(trackInfoDescription);
					layoutText.setVisibility(View.VISIBLE);
					final ScrollView scroll =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (layoutText != null) {
					layoutText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem showingItem = pendingItem;
			if (showingItem != null) {
				if (showingItem.source.isLive()) {
					if (!isDifferentFromLastHtml(showingItem.uri)) {
						showTrackInfo(showingItem, StreamInfo.none());
						return;
					}
					pendingItem = showingItem;
					MetadataFetchTask.AudioItemListener listener = new Audio526204MetadataListener(this, showingItem);
					MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
					trackInfoTask = fetchTask;
					fetchTask.execute(showingItem.uri);
				}
				else {
					pendingItem = showingItem;
					ResultProcessor<BookInfo> listener = new Audio526204InfoCallback(this, showingItem);
					if (showingItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = showingItem.uri;
							// The asset path joins the playlist folder and the item uri: folder
							// "audio" and uri "a.mp3" give "audio/a.mp3", and an empty or missing
							// folder leaves "a.mp3".
							String totalPath = playlist != null ? playlist.folder : null;
							if (totalPath == null || "".equals(totalPath)) {
								totalPath = path;
							}
							else {
								totalPath += "/" + path;
							}
							AssetFileDescriptor assetFileDescriptor =
									getAssets().openFd(totalPath);
							assetTask.execute(assetFileDescriptor);
						}
						catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears, with no
							// stream info.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(showingItem, StreamInfo.none());
									}
								});
							}
						}
					}
					else {
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(showingItem.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Dialog 2 is created once and then reused by showDialog; its OK button and cancel both clear
	 * showingTrackInfo so it is not restored later. Dialog 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();

		case 3:
			ProgressDialog gettingInfoDialog =
					new ProgressDialog(this);
			gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
			gettingInfoDialog.setIndeterminate(true);
			gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the fetch, forgets the item and removes
					// the dialog, so the next request creates it afresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return gettingInfoDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Builds share text for an item. Without a title the uri is used; otherwise album, artist and
	 * year follow in parentheses, with the empty ones left out, and the uri is added when the item
	 * showsUri. Example: title "T", no album, artist "B", year "Y" gives "T (B, Y)". The result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title == null || item.title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
			else {
				String trackTitle = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					}
					else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					}
					else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				title = trackTitle;
				if (item.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio526204_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return activityTypeForAnalytics;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, parentTag);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and a
	 * request is pending, the flow moves on to the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (request == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRingtoneType != -1 &&
						pendingTrackIndex != -1) {
					requestStorageAndSetSound(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				// Clear pending data.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Context menu actions for one track. The group id selects the action. Sound assignments check
	 * write-settings first and storage second.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = true;
		// The menu item id carries the track index, because onCreateTrackMenu adds every entry
		// with trackIndex as its id.
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			switch (menuItem.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageAndSetSound(REQUEST_RINGTONE_PERMISSION, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_RINGTONE_PERMISSION, trackIndex);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageAndSetSound(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackIndex);
					}
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageAndSetSound(REQUEST_ALARM_SOUND_PERMISSION, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_ALARM_SOUND_PERMISSION, trackIndex);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					int errorTextId = 0;
					if (playlist != null) {
						AudioItem item =
								playlist.getItem(trackIndex);
						if (item != null) {
							String text = describeTrack(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getTitle(this, accentColor));
							}
							sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							errorTextId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						errorTextId = R.string.error_no_playlist;
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
					else {
						Toast.makeText(this, errorTextId, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for pendingItem.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.source.isLive();
						this.pendingItem = item;
						showDialog(3);
					}
				}
				break;

			// Download-then-play: a PendingIntent for the audio service is built to play this
			// track after the download. It carries the playlist id, the manager prefix, the title,
			// and a second PendingIntent that reloads the playlist file. Both request codes come
			// from IdGenerator so these PendingIntents do not replace each other.
			case MENU_GROUP_ADD_DOWNLOAD_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isPlayable() && !item.source.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.lorvedex.maherzain.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
								Audio526204_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lorvedex.maherzain.extra.TITLE", title);
						}
						Intent loadIntent = Audio526204_PlaylistManager.createLoadIntent(this,
								"Audio526204_playlist.json");
						playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}
						// With a bound cache service the download is started directly; otherwise
						// the cache service is started with an intent carrying the same uri and
						// play request.
						if (cacheService != null) {
							cacheService.download(item.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isPlayable() && !item.source.isLive()) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; without one the entry does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case MENU_GROUP_ADD:
			case MENU_GROUP_ADD_PLAY:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds this list and the chosen row is its
			// current track.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Rewinds the current track by seeking to 0, and resets the saved cache progress for
			// the track, so it starts from the beginning next time; the list is redrawn if
			// anything was reset.
			case MENU_GROUP_TOP:
				if (audioService != null && playlist != null) {
					boolean positionReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
						}
						positionReset = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_DELETE_FILE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(menuItem);
				break;
			}
		}
		else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Cancels any track info fetch and drops references; receivers and bindings have already been
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Tag handed to the navigation helper to decide whether the parent screen can be reached.
	 */
	static final String parentTag = "material";

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attachBanner(this, contentAdLayout);
	}

	/**
	 * On connection the service is taken from the binder's reference and the UI is synced, with
	 * the blink restarted if playback is paused. If the service holds a non-empty list that
	 * isSameAs ours, the screen switches to the service's instance so both share one list; an
	 * empty service list gets ours instead. Pending autoplay or refresh requests are then carried
	 * out.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			playerBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceReference.get();
			playerBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.isSameAs(serviceList)) {
							playlist = serviceList;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							TrackListAdapter adapter =
									(TrackListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					}
					else {
						// Service has no tracks; hand it the activity's playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					}
					else if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}
			}
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}
	};

	/**
	 * On connection the cache service is pointed at its shared cache file, the per-screen cache
	 * file is merged in, and a new reconciliation pass is started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeCache("Audio526204_cache.dat");
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio526204.this;
			cacheTask.execute();
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * When the screen comes back from stopped, an expandable playlist is brought up to date:
	 * EXPANDED status expands again, and SAVED reloads the file if it is younger than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status =
					Audio526204_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	/**
	 * Binds both services, registers the three receivers for their broadcasts, and syncs the UI.
	 * The player binding is skipped while one exists or is already requested.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!playerBound && !bindingRequested) {
			bindingRequested = true;
			// The START action and player type ride on the bind intent.
			Intent intent = new Intent("com.lorvedex.maherzain.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lorvedex.maherzain.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvedex.maherzain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvedex.maherzain.Audio526204.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart. The playlist file is saved first unless the manager is already saving, and
	 * the cache pass is cancelled before the cache service is unbound. Cached views are dropped so
	 * they are looked up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean alreadySaving = Audio526204_PlaylistManager.isSaving(this);
			if (!alreadySaving) {
				savePlaylistFile();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			bindingRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * The playlist travels through the manager's static holder, set right before the start
	 * request, rather than in the intent.
	 */
	private void savePlaylistFile() {
		Intent intent =
				new Intent("com.lorvedex.maherzain.Audio526204.PlaylistManager.action.SAVE",
						null, this, Audio526204_PlaylistManager.class);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
				"Audio526204_playlist.json");
		Audio526204_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Control buttons. Previous and next go to the service when it holds this list; otherwise only
	 * the local cursor moves and the list is redrawn. Play gives the service this list and plays
	 * the local current index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent intent = null;
		int buttonId = view.getId();
		if (buttonId == R.id.prev) {
			if (isPlaylistPlaying()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == R.id.next) {
			if (isPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == R.id.indicator_repeat) {
			// Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
			// ALL_TRACKS to OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	/**
	 * Every entry uses the track index as its item id and the action as its group, which is how
	 * onContextItemSelected recovers both. Nothing is added for an invalid index, and the ringtone
	 * entry needs phone service.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE,
						R.string.audio_context_menu_share);
			}
			// Remote tracks can be downloaded into the cache when the player type asks for it.
			if (item != null && playerType == PlayerType.DOWNLOAD_FIRST && item.source == AudioItem.Source.REMOTE) {
				menu.add(MENU_GROUP_ADD_DOWNLOAD_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(MENU_GROUP_DELETE_FILE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static final String categoryName = "Audio";
	protected static final String activityTypeForAnalytics = "Audio";
	/**
	 * These codes are both the permission request codes and the values held in
	 * pendingRingtoneType.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION				= 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION		= 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION				= 3;

	/**
	 * Group ids for context menu entries; onContextItemSelected switches on them, so each one must
	 * be distinct.
	 */
	private static final int MENU_GROUP_RINGTONE                        = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND              = 2;
	private static final int MENU_GROUP_ALARM_SOUND                     = 3;
	private static final int MENU_GROUP_SHARE                           = 4;

	private static final int MENU_GROUP_ADD_DOWNLOAD_PLAY               = 11;
	private static final int MENU_GROUP_DOWNLOAD                        = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD                 = 13;
	private static final int MENU_GROUP_ADD                             = 14;
	private static final int MENU_GROUP_ADD_PLAY                        = 15;
	private static final int MENU_GROUP_PAUSE                           = 16;
	private static final int MENU_GROUP_STOP                            = 17;
	private static final int MENU_GROUP_TOP	                            = 18;
	private static final int MENU_GROUP_DELETE_FILE                     = 19;
	private static final int MENU_GROUP_TRACK_INFO                      = 6;
}
