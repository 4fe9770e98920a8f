/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through the static helpers without a service instance. A loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE requests read, so those
 * need a prior load or a setCurrentPlaylist call. Cancel requests are acted on in onStartCommand,
 * ahead of the queue.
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

public class Audio526203_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.lorvedex.maherzain.Audio526203.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Persisted state variables
	static final String STATS_FILE                                  = "com.lorvedex.maherzain.Audio526203.PlaylistManager";
	private static final String STATUS_PREF							= "STATUS";

	// Actions
	private static final String ACTION_LOAD                         = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND                       = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                         = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL                       = ACTION_PREFIX + "action.CANCEL";

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio526203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Broadcasts
	private static final String BROADCAST_PREFIX                    = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR	                    = BROADCAST_PREFIX + "ERROR";

	// Extras used by broadcasts (and actions)
	static final String EXTRA_PREFIX                                = "com.lorvedex.maherzain.PlaylistManager.";

	private static final String EXTRA_FILENAME                      = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                        = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING          = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist; EXPAND and SAVE take their input from it.
	 */
	private static Playlist currentPlaylist;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	public Audio526203_PlaylistManager() {
		super("Audio526203_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand that is still running on the worker thread; the queued copy
			// is then ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null)
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// stopSelf() without a start id stops the service even if other intents were
				// started after this one.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, loadTask holds the writer from savePlaylist, so a save in
		// progress is not marked cancelled; a pending or running expander still is.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted before the filename check, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 86400000 ms (24 h); createLoadIntent always sends 0
			// instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// Null and empty names both end in ERROR_LOADING; broadcastError omits the filename
			// extra when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
			// A load counts as cancelled if the flag was set or if either task was cancelled.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				// Checked before pl is used, so a playlist read before the cancel arrived is
				// dropped and currentPlaylist keeps its old value.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (pl != null) {
				if (pl != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load leaves the previous playlist
					// available to EXPAND and SAVE.
					currentPlaylist = pl;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, pl.id);

					broadcastManager.sendBroadcast(i);
				}
			} else {
				// The status extra is what loadPlaylist left, such as NOT_FOUND, STALE or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The local copy shadows the static field, so the playlist checked here is the one
			// expanded even if setCurrentPlaylist runs meanwhile.
			Playlist currentPlaylist = Audio526203_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = currentPlaylist.id;
			// A missing extra gives 0, which is not a valid resource id, so getStringArray below
			// throws Resources.NotFoundException; callers must send all four ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so a save is still tried and savePlaylist answers
			// it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist pl = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
			} else if (currentPlaylist != null) {
				// Expand the playlist
				final Resources resources = getResources();
				if (resources != null) {
					// A new expander replaces any earlier one, so onStartCommand and onDestroy
					// cancel the one for this request.
					expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expandTask != null) {
						final String[] audioFiles = resources.getStringArray(filesResId);
						final String[] trackTitles = resources.getStringArray(titlesResId);
						final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expandTask.description = currentPlaylist.description;
						expandTask.author = currentPlaylist.author;
						expandTask.artwork = currentPlaylist.artwork;
						expandTask.category = currentPlaylist.category;
						pl = expandTask.expand(audioFiles, trackTitles, trackDescriptions, trackTypes).getPlaylist();
					}
				}
			}

			// Broadcast what we have accomplished

			if (expandTask != null && expandTask.isCancelled()) {
				// Checked before pl, so a cancel during expand() wins even if a playlist came
				// back.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist; the static field is updated to
				// the expanded one only afterwards.
				AudioService.onPlaylistExpanded(pl);
				if (pl != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					Audio526203_PlaylistManager.currentPlaylist = pl;
					i.putExtra(EXTRA_PLAYLIST_ID, pl.id);

					broadcastManager.sendBroadcast(i);
				}
				// When saving follows, the persisted status moves on from EXPANDED to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(pl, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		SharedPreferences statsFile = context.getSharedPreferences(STATS_FILE, Context.MODE_PRIVATE);
		if (statsFile != null && statsFile.contains(STATUS_PREF)) {
			// setStatus writes this key as an enum name, so valueOf finds it; a stored name that
			// is no longer a PlaylistStatus constant would make valueOf throw
			// IllegalArgumentException.
			retVal = PlaylistStatus.valueOf(statsFile.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return retVal;
	}

	/**
	 * commit() writes synchronously, so readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences statsFile = getSharedPreferences(STATS_FILE, MODE_PRIVATE);
		if (statsFile != null) {
			SharedPreferences.Editor editor = statsFile.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers always get the current status name, plus the filename and playlist id when known;
	 * null ones are left out rather than sent as null extras.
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

		broadcastManager.sendBroadcast(i);
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename fails before loadTask is replaced.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loadTask = new Playlist.PlaylistLoader(pl);
		if (loadTask == null)
			return;

		try {
			loadTask.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(i);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the read succeeds and passes the age check; otherwise it
	 * returns null and records why, leaving status at LOADING for a cancel so the caller reports
	 * it as cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retVal = null;
		PlaylistStatus statusError = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null)
			return retVal;

		try {
			// Taken before the read, so time spent reading does not count toward the age.
			long now = System.currentTimeMillis();

			loadTask.read(this, filename);
			// Status stays LOADING for a cancelled task; the caller then reports it as a
			// cancellation.
			if (loadTask.isCancelled() || loadTask.hasFailed()) {
				if (loadTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return retVal;
			}

			long age = now - loadTask.createdMillis;

			// Example: with a limit of 86400000 ms, a file created 25 h ago has age 90000000,
			// which exceeds the limit, so it is STALE; a createdMillis ahead of the clock gives a
			// negative age and is STALE too.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return retVal;
			}

			retVal = loadTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService hears of the playlist only on a fresh load, before the caller
			// broadcasts it.
			AudioService.onPlaylistLoaded(retVal);
			return retVal;
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			statusError = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			statusError = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(statusError);
		return retVal;
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE use without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio526203_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any ContextWrapper
	 * and still answer after the service is gone; any status not listed, including UNKNOWN, gives
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		switch (status) {
		case LOADING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		switch (status) {
		case EXPANDING:
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		switch (status) {
		case SAVING:
		case EXPANDING:
			return true;
		}
		return false;
	}
}
