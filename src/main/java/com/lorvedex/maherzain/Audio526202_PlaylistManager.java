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
 * Manages loading of playlist metadata from disk, expanding it, and saving it to disk.
 * An intent-based interface is used to initiate loading, expanding, saving, and
 * cancellation. Callers may query service state, receiving one of the
 * {@link PlaylistStatus} values returned.
 * 
 */
public class Audio526202_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix() exposes so receivers can
	 * build matching filter actions.
	 */
	private static final String PKG = "com.lorvedex.maherzain.Audio526202.PlaylistManager.";
	// Extras use a prefix without the class number.
	private static final String EXTRA_PKG = "com.lorvedex.maherzain.PlaylistManager.";
	/**
	 * Status is stored under this preferences file so static queries like readStatus() can see it
	 * from outside the service instance.
	 */
	private static final String PREFS_NAME = "com.lorvedex.maherzain.Audio526202.PlaylistManager";
	/* Actions */
	// LOAD: load the playlist file given in the filename extra. An optional 'max age' extra
	// (a long) rejects metadata older than that many milliseconds, unless it isn't positive.
	// A loaded playlist replaces the one returned by getCurrentPlaylist().
	private static final String ACTION_LOAD = PKG + "action.LOAD";
	// EXPAND: build a new playlist from the current one and the string array resources given
	// by the files, titles, descriptions, and track types resource ID extras. The new playlist
	// replaces the one returned by getCurrentPlaylist(). If the save-after-expanding extra is
	// set and the filename extra isn't empty, the new playlist is then saved to that file.
	private static final String ACTION_EXPAND = PKG + "action.EXPAND";
	// SAVE: save the current playlist to the file given in the filename extra.
	private static final String ACTION_SAVE = PKG + "action.SAVE";
	// CANCEL: cancel the active loading, saving, or expanding operation, if any, and
	// stop the service.
	private static final String ACTION_CANCEL = PKG + "action.CANCEL";
	/* Extras */
	private static final String EXTRA_FILENAME = EXTRA_PKG + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PKG + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PKG + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + "extra.SAVE_AFTER_EXPANDING";
	/* Broadcasts */
	// Current Playlist object has been successfully loaded from disk.
	private static final String BROADCAST_PLAYLIST_LOADED = PKG + "broadcast.PLAYLIST_LOADED";
	// Current Playlist object failed to be loaded; check EXTRA_STATUS extra
	// to determine why.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + "broadcast.PLAYLIST_NOT_LOADED";
	// Current Playlist was expanded successfully.
	private static final String BROADCAST_PLAYLIST_EXPANDED = PKG + "broadcast.PLAYLIST_EXPANDED";
	// Playlist was saved to the file given in the filename extra.
	private static final String BROADCAST_PLAYLIST_SAVED = PKG + "broadcast.PLAYLIST_SAVED";
	// A loading, expanding, or saving operation failed or was cancelled; check the
	// EXTRA_STATUS extra to determine which.
	private static final String BROADCAST_ERROR = PKG + "broadcast.ERROR";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so getCurrentPlaylist() works without a service instance; it outlives any single
	 * service run.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an intent to load the specified playlist, allowing it to be
	 * customized before submitting it to the service.
	 * 
	 * @param context Context.
	 * @param filename Playlist filename.
	 * @return Intent with the specified extras.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio526202_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age means the loaded metadata is never treated as stale, unlike the one-day
		// default applied when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempts to load the playlist medatadata from the specified playlist file.
	 * 
	 * @param filename Filename for the file.
	 * @param maxAgeMillisecs Specifies the maximum age in miliseconds that the
	 * playlist's metadata can be before it's considered stale; if not positive, it will
	 * not be considered stale.
	 * @return Playlist object, or null if unable to load one.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel request arriving on the main thread can
		// mark this loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();
				loader.read(this, filename);
				// A loader that reports failure here yields no playlist, the same as a cancelled
				// one.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Check whether or not the metadata is too stale
				long ageMillisecs = before - loader.createdMillis;
				// A negative age means a modification time in the future, which is also treated as
				// stale.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Try to build Playlist object from loader
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Only reached when the metadata passed the age check and a playlist was built.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Default constructor.
	 */
	public Audio526202_PlaylistManager() {
		super("Audio526202_PlaylistManager");
	}

	/**
	 * Reads the most recently save state from SharedPreferences.
	 * @param contextWrapper Context wrapper to retrieve shared preferences.
	 * @return Last known state, or {@link PlaylistStatus#UNKNOWN} if there was no record of
	 * a previous state.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a recorded status this returns UNKNOWN; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Return api prefix ("com.lorvedex.maherzain.Audio526202.PlaylistManager.").
	 * 
	 * @return Prefix, as a String.
	 */
	public static String getActionPrefix() {
		return PKG;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist New playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio526202_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist or a null or empty filename skips saving and falls through to the error
		// path.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Covers both rejected arguments and an IOException from save; the filename is broadcast
		// even if null.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and persists the name with commit(), a synchronous write, so static
	 * readers see the new status immediately.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPrefs = this
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
					editor.putString("STATUS", status.name());
					editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as ERROR_SAVING or CANCELLED_LOADING, so
		// receivers can tell failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Returns the active playlist, or null if there is none.
	 * 
	 * @return Playlist object, or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Indicates whether the service is busy expanding a playlist.
	 * 
	 * @param contextWrapper Context wrapper to retrieve shared preferences.
	 * @return True if it's busy expanding, otherwise false.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the service is busy loading or expanding a playlist.
	 * 
	 * @param contextWrapper Context wrapper to retrieve shared preferences.
	 * @return True if it's busy doing either, otherwise false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the service is busy saving or expanding a playlist.
	 * 
	 * @param contextWrapper Context wrapper to retrieve shared preferences.
	 * @return True if it's busy doing either, otherwise false.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Creates the local broadcast manager for use in {@link #onHandleIntent(Intent)}.
	 * </p>
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * If the playlist is currently being saved, it is given an extra chance to finish;
	 * otherwise, an active or pending loader is marked as cancelled. An active or pending
	 * expander is cancelled.
	 * </p>
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish rather than cancelled, so the file isn't left half
		// written.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning()|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is one day (86,400,000 ms);
				// createLoadIntent always sets it to 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loading returns, so a cancelled load reports
				// CANCELLED_LOADING rather than a stale or missing file.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result != null) {
					if (result != null) {
						final Intent ui_intent = new Intent();
						ui_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						ui_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist changes only on a successful load; a failed load
						// leaves the previous one in place.
						currentPlaylist = result;
						ui_intent.putExtra(EXTRA_FILENAME, filename);
						ui_intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(ui_intent);
					}					
				} else {
					final Intent ui_intent = new Intent();
					ui_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					ui_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is the one set by loadPlaylist, such as STALE or NOT_FOUND.
					ui_intent.putExtra(EXTRA_STATUS, status.name());
					ui_intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(ui_intent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				// Expanding builds on the current playlist, so there must be one.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = oldPlaylist.id;
				// Missing resource ID extras default to 0, which getStringArray rejects by
				// throwing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check; savePlaylist then reports an error
				// instead of saving.
				boolean saveAfterExpanding = 
					!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.author = oldPlaylist.author;
			                expander.artwork = oldPlaylist.artwork;
			                expander.category = oldPlaylist.category;
							// The new playlist keeps the old playlist's ID, title, description,
							// author, artwork and category.
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}				
				}
				// Expander was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Called with the new playlist, before currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						final Intent ui_intent = new Intent();
						ui_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						ui_intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						ui_intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(ui_intent);
					}
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist so onDestroy doesn't cancel the loader during
				// the save.
				setStatus(PlaylistStatus.SAVING);
				Playlist oldPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(oldPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {	// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here on the main thread because onHandleIntent runs intents one at a
				// time and would only see CANCEL after the current operation ends.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any remaining work.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
}
