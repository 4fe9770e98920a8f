/*
 * Loads, saves and expands a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The current playlist lives in a static
 * field that save and expand read, so a load or expand must have filled it before either can
 * succeed. Each step records a PlaylistStatus in a volatile field and also in private
 * SharedPreferences, so other components can poll progress through readStatus and the is… helpers
 * without binding. Cancel requests are handled in onStartCommand on the main thread: they flag the
 * running loader or expander and stop the service, and the worker checks those flags once its task
 * returns. Successful loads and expansions are also pushed straight to AudioService.
 */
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

public class Audio526198_PlaylistManager extends IntentService {

	/**
	 * PREFIX also names the SharedPreferences file that holds the persisted status.
	 */
	public static final String PREFIX = "com.lorvedex.maherzain.Audio526198.PlaylistManager";
	// extras use a prefix without the Audio526198 part
	public static final String EXTRA_PREFIX = "com.lorvedex.maherzain.PlaylistManager.extra";
	
	public static final String ACTION_LOAD = PREFIX+".action.LOAD";
	public static final String ACTION_SAVE = PREFIX+".action.SAVE";
	public static final String ACTION_EXPAND = PREFIX+".action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX+".action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+".STATUS";

	/**
	 * These actions go through LocalBroadcastManager, so only receivers registered in this process
	 * get them, and each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PREFIX = PREFIX+".broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+".ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+".PLAYLIST_EXPANDED";

	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives a single service instance; save and expand read it, and a successful
	 * load or expand replaces it.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the reader during a load and the writer during a save; onDestroy tells the two apart
	 * by the current status.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only a cancel intent sets this, and nothing here clears it, so any load or expand this
	 * instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio526198_PlaylistManager() {
		super(Audio526198_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Without this extra, onHandleIntent would fall back to a one-day age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD);
		i.setClass(context, Audio526198_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// zero disables the stale check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(Audio526198_PlaylistManager.KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status travels with the error so receivers can tell which failure happened;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or a read error; all but the
	 * cancel set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// A fresh loader per call becomes the object that a cancel intent or onDestroy marks
		// CANCELLED.
		loadTask = new Playlist.PlaylistLoader();
		try {
			if (loadTask != null) {
				// Check for stale data
				long now = System.currentTimeMillis();
				loadTask.read(this, filename);
				// A cancelled read returns null without a status; onHandleIntent then reports
				// CANCELLED_LOADING.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (loadTask.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// With maxAge 86400000 and createdMillis 90000000 ms before now, age exceeds the
				// limit and the load is STALE; a negative age, meaning a creation time after now,
				// is stale too.
				long age = now - loadTask.createdMillis;
				if (maxAgeMilliSecs > 0) {
					if (age < 0 || age > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				Playlist playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer is stored in loadTask, and because the status is SAVING, onDestroy leaves it
		// running.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null)
			return;
		try {
			loadTask.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something; after that it returns the last stored
	 * name, which may come from an earlier service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * True only while the stored status still names the in-progress state; each outcome overwrites
	 * it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING)
			return true;
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING)
			return true;
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcaster is set for every send below.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running read is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel has to be handled here because onHandleIntent would reach it only after the work
		// already queued ahead of it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null)
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}
        // The cancel intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    } 
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Get operation from Intent.
		if (workIntent == null)
			return;
		String action = workIntent.getAction();

		// Load a playlist task
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation so isLoadingOrExpanding reports true at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86,400,000 ms) when the extra is missing; a value of 0 or less
			// skips the age check.
			long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				// error, bad filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Cancellation wins over the result, so a playlist that was read in full is still
			// dropped; a cancelled expander left from an earlier expand also counts.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
					(expandTask != null && expandTask.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
			// why.
			if (playlist == null) {
				// not loaded: stale, missing or unreadable
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				if (filename != null)
					i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			}
			
			// not expired and loaded: broadcast loaded OK
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast, so receivers calling
			// getSharedPlaylist get the new one.
			sharedPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
			
			return;
		}

		// Save a playlist task
		if (ACTION_SAVE.equals(action)) {
			// The playlist saved is the shared one, not one from the intent; if it is null,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist,
					workIntent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		// Expand a playlist task
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist that was already loaded or expanded.
			Playlist basePlaylist = sharedPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playListId = basePlaylist.id;
			// The four arrays are looked up in app resources by these ids and passed to expand in
			// the same order.
			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving; a null filename passes this check, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
			} else if (basePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes its id and title from the base playlist, and the lines
					// below copy over the remaining metadata.
					expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					if (expandTask != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expandTask.description = basePlaylist.description;
						expandTask.author = basePlaylist.author;
						expandTask.artwork = basePlaylist.artwork;
						expandTask.category = basePlaylist.category;
						expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}
			
			// The outcome is chosen in order: cancellation first, then a non-null result,
			// otherwise an error.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playListId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast and
					// before the optional save, so the save writes the expanded version.
					sharedPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
				// The save overwrites EXPANDED with SAVED or ERROR_SAVING and sends its own
				// broadcast.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playListId);
			}
				
			return;
		}
		
		// Cancel is handled in onStartCommand
		if (ACTION_CANCEL.equals(action)) {
		}
	}
}
