package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling load, expand and save requests one at a time on a worker thread,
 * reporting progress through a status stored in shared preferences and results through local
 * broadcasts.
 */
public class Audio526207_PlaylistManager extends IntentService {

	public Audio526207_PlaylistManager() {
		super("Audio526207_PlaylistManager");
	}

	public static final String PREFS_NAME_PLAYLISTMANAGER = "com.lorvedex.maherzain.Audio526207.PlaylistManager";

	public static final String PREFS_KEY_STATUS = "STATUS";

	private static final String DEFAULT_PREFIX = "com.lorvedex.maherzain.Audio526207.PlaylistManager.";

	// Intent extras use a shorter prefix than the actions.
	private static final String EXTRA_PREFIX = "com.lorvedex.maherzain.PlaylistManager.";

	public static final String INTENT_ACTION_LOAD_PLAYLIST = DEFAULT_PREFIX + "action.LOAD";
	public static final String INTENT_ACTION_EXPAND_PLAYLIST = DEFAULT_PREFIX + "action.EXPAND";
	public static final String INTENT_ACTION_SAVE_PLAYLIST = DEFAULT_PREFIX + "action.SAVE";
	public static final String INTENT_ACTION_CANCEL = DEFAULT_PREFIX + "action.CANCEL";

	public static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED = DEFAULT_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = DEFAULT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED = DEFAULT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED = DEFAULT_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String INTENT_ACTION_BROADCAST_ERROR = DEFAULT_PREFIX + "broadcast.ERROR";

	public static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private static Playlist currentPlaylist;

	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return DEFAULT_PREFIX;
	}

	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context
	 *            Context from which to create the intent.
	 * @param filename
	 *            A file from which the playlist will be loaded if it exists.
	 * @return An intent suitable for starting this service to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, context, Audio526207_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so this intent accepts a playlist
		// file of any age.
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file. This is potentially a time consuming operation and should therefore always be
	 * called in a background thread.
	 * 
	 * @param filename
	 *            Source file for loading the playlist.
	 * @param maxAgeMillis
	 *            Maximum allowed age of the playlist file (in milliseconds).
	 * @return The loaded playlist, or null if it wasn't found, is too old or couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// Instantiate the playlist loader which will carry out the loading.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			// Record start time and load playlist from file.
			long timeBeforeLoading = System.currentTimeMillis();
			// A cancelled loader sets no status here, so the status stays LOADING unless the
			// caller changes it.
			loader.read(this, filename);
			// Proceed if the loader hasn't been cancelled or an error occurred.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Check if the loaded playlist is within the specified max. age.
				// When max age is not specified, do not check.
				long cacheAge = timeBeforeLoading - loader.createdMillis;
				// maxAgeMillis <= 0 skips the age check; otherwise a file stamped later than the
				// load start (negative age) counts as stale. Example: max 86400000 with a file
				// 90000000 ms old gives STALE and a null result.
				if (maxAgeMillis <= 0 || cacheAge >= 0 && cacheAge <= maxAgeMillis) {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify the audio service of the loaded playlist.
					AudioService.onPlaylistLoaded(result);
				} else {
					// Otherwise report that the loaded playlist is stale.
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass;
			// swapping the order would report every missing file as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Saves the playlist to a file. See {@link #loadPlaylist(String, long)} for how to load it again.
	 * 
	 * @param playlist
	 *            The playlist to be saved to file
	 * @param filename
	 *            Relative filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty playlist or filename falls through to ERROR_SAVING and an error broadcast
		// carrying whatever filename was given.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning the shared loader field means a cancel arriving during the save marks
			// this save loader, not an earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcaster is created here, so every broadcast helper depends on onCreate having
		// run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// The requested filename.
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The maximum allowed cache age in milliseconds.
				long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					// Attempt to load the playlist from file.
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked even when a playlist was loaded, so a cancel after
					// loading still reports CANCELLED_LOADING and the loaded playlist is not
					// published.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Send broadcast notifying our activities of successful loading.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							return;
						}
						// The playlist couldn't be loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent is whatever loadPlaylist left, such as NOT_FOUND, STALE
						// or ERROR_LOADING.
						broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (INTENT_ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// Keep a reference here, as this might not be the same as currentPlaylist throughout this operation.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Remember the playlist ID for the broadcasts.
					String playlistId = playlist.id;

					boolean saveAfterExpanding = false;
					// A missing resource ID extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename passes this test, so saving can be requested with no name;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Instantiate the expander that will do the job.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Get the track data for the expander from the resource arrays.
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] types = resources.getStringArray(trackTypesResID);

								// The expander takes the existing playlist's description, author,
								// artwork and category; its tracks come from the resource arrays, so
								// expanding again does not add the tracks twice.
								expander.description = playlist.description;

								expander.author = playlist.author;

								expander.artwork = playlist.artwork;

								expander.category = playlist.category;

								expandedPlaylist = expander.expand(files, titles, descriptions, types).getPlaylist();
							}
						}
					}

					// expander still holds the instance from any earlier expand request, so an old
					// cancelled expander can make this request report CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service of the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Send broadcast notifying our activities of successful expanding.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, after any concurrent
							// change to it since the start of this request.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist to file if it was requested to do so.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The file name to save the playlist to.
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel must act in onStartCommand because onHandleIntent runs queued intents one at
			// a time and would only see this after the current job ends.
			if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancel loading or expansion of any playlist.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Attempt to cancel any loading or expanding in progress, unless saving.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Writes the current status to the shared preferences of the playlist manager.
	 * 
	 * @param newStatus
	 *            The status to write to the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME_PLAYLISTMANAGER, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so readStatus from other components sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the current status from the shared preferences of the playlist manager.
	 * 
	 * @param context
	 *            Context containing the requested shared preferences.
	 * @return The status read from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME_PLAYLISTMANAGER, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Broadcasts an error with the current status that can contain a filename and/or a playlist ID.
	 * 
	 * @param filename
	 *            Filename of the loaded or saved playlist, or null.
	 * @param playlistID
	 *            ID of the expanded playlist, or null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field at send time, so callers must call setStatus before this.
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it can be called from any component without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
}
