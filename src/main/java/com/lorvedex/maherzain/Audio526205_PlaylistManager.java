/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through a LocalBroadcastManager broadcast. The playlist being worked on
 * lives in the static currentPlaylist: a successful load or expand replaces it, and save writes it
 * out. Each step is recorded by setStatus in SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers without binding to the service. A cancel request is
 * handled on the main thread in onStartCommand, which flags the volatile loader and expander while
 * the worker thread is still using them. Expand and save both fail with an error broadcast unless
 * a playlist was first loaded or set through setCurrentPlaylist.
 */
package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526205_PlaylistManager extends IntentService {
    /**
     * Static, so the loaded playlist outlives this service instance and is what ACTION_EXPAND and
     * ACTION_SAVE work on.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrored to SharedPreferences by setStatus; broadcastError and the not-loaded broadcast read
     * this copy for ERROR_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * while the worker thread reads or writes through it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel in onStartCommand and not cleared in this class, so later intents
     * handled by the same instance also see it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast below depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Used both as the SharedPreferences file name and as the prefix of the action and broadcast
     * names below.
     */
    private static final String PREFS_NAME = "com.lorvedex.maherzain.Audio526205.PlaylistManager";
    private static final String PLAYLIST_FILENAME = "com.lorvedex.maherzain.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS = "com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID = "com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    static final String PLAYLIST_FILENAMES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_TITLES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String ERROR = PREFS_NAME + ".broadcast.ERROR";
    public static final String ERROR_STATUS = "com.lorvedex.maherzain.PlaylistManager.extra.STATUS";
    /**
     * The single preferences key under which setStatus stores the enum name and readStatus reads
     * it back.
     */
    private static final String STATUS_KEY = "STATUS";

    public Audio526205_PlaylistManager() {
	super("Audio526205_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Audio526205_PlaylistManager.class);
	intent.putExtra(PLAYLIST_FILENAME, filename);
	intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);
	return intent;
    }

    /**
     * Returns the playlist, or null on any failure, with the reason left in status; the new loader
     * is stored in the field so a cancel can reach it mid-read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		// The time is taken before the read, so the age is measured from when the request began,
		// not from when the read finished.
		long now = System.currentTimeMillis();
		loader.read(this, filename);
		// A cancelled read leaves status at LOADING here; onHandleIntent then detects the cancel
		// and sets CANCELLED_LOADING.
		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		if (loader.isCancelled() || loader.hasFailed()) return playlist;
                // For example, with the one-day default of 86,400,000 ms and a file created two
                // days ago, the age is 172,800,000, so the playlist is reported STALE and null is
                // returned.
                long age = now - loader.createdMillis;

		// A positive max age rejects files older than it, or dated in the future
		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		    setStatus(PlaylistStatus.STALE);
		    return null;
		} else {
		    playlist = loader.getPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    AudioService.onPlaylistLoaded(playlist);
                }
	    } catch (FileNotFoundException fnfe) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch
	    (IOException ioe) {
		ioe.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; a stored name is converted back with valueOf,
     * which throws for a name the enum does not define.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String statusText = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }

        return status;
    }

    /**
     * Returns the same text as PREFS_NAME followed by a dot.
     */
    public static String getPrefix() {
        return "com.lorvedex.maherzain.Audio526205.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
	currentPlaylist = pl;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the write all end at
     * ERROR_SAVING with an error broadcast; only a successful write returns early with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if (playlist != null && filename != null && !filename.equals("")) {
		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field here is why onDestroy checks for SAVING before it cancels the
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
		    loader.write(this, filename);
		    setStatus(PlaylistStatus.SAVED);

		    Intent resultIntent = new Intent();
		    resultIntent.setAction(PLAYLIST_SAVED);
		    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    resultIntent.putExtra(PLAYLIST_FILENAME, filename);
		    broadcastManager.sendBroadcast(resultIntent);
		    return;
		    
		} catch (IOException ioe) {
		    ioe.printStackTrace();
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	
	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (settings != null) {
	    SharedPreferences.Editor editor = settings.edit();
	    if (editor != null) {
		editor.putString(STATUS_KEY, newStatus.name());
		editor.commit();
	    }
	}
    }

    /**
     * Sends the current status name, so callers set the failure status before calling this; null
     * filename or id extras are simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent resultIntent = new Intent();
	resultIntent.setAction(ERROR);
	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	resultIntent.putExtra(ERROR_STATUS, status.name());
	if (filename != null) {
	    resultIntent.putExtra(PLAYLIST_FILENAME, filename);
	}
	if (playlistId != null) {
	    resultIntent.putExtra(PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(resultIntent);
    }
        
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, so they work from any context, not
     * only from inside the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
	super.onCreate();

	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is cancelled unless a save is in progress, so an interrupted
     * write is not abandoned; a live expander is cancelled in every case.
     */
    @Override
	public void onDestroy() {
	if (status != PlaylistStatus.SAVING && loader != null) {
	    if (loader.isPending() || loader.isRunning()) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	}

	if (expander != null) {
	    if (expander.isPending() || expander.isRunning()) {
		expander.cancel();
	    }
	}
	super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents were queued.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
	if (intent == null) return;
	final String action = intent.getAction();
	if (ACTION_LOAD.equals(action)) {
	    setStatus(PlaylistStatus.LOADING);
	    final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
	    // Defaults to one day in milliseconds (1000 * 60 * 60 * 24 = 86,400,000) when the extra is
	    // absent.
	    long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	    if (filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	    }
	    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    // The cancel checks run whatever loadPlaylist returned, so a cancelled load is reported as
	    // CANCELLED_LOADING even if a playlist came back.
	    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);	
		return;
	    }
	    if (playlist != null) {
		if (playlist != null) {
		    Intent resultIntent = new Intent();
		    resultIntent.setAction(PLAYLIST_LOADED);
		    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
		    // already see the new playlist.
		    currentPlaylist = playlist;
		    resultIntent.putExtra(PLAYLIST_FILENAME, filename);
		    resultIntent.putExtra(PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(resultIntent);
		}
	    } else {
		// The ERROR_STATUS extra tells the reason, such as NOT_FOUND, STALE or ERROR_LOADING, as
		// set by loadPlaylist.
		Intent resultIntent = new Intent();
		resultIntent.setAction(PLAYLIST_NOT_LOADED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(ERROR_STATUS, status.name());
		resultIntent.putExtra(PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	    }
	} else if (ACTION_EXPAND.equals(action)) {
	    setStatus(PlaylistStatus.EXPANDING);
	    // The id is captured from this snapshot so that cancel and error broadcasts can name the
	    // playlist even when expansion produces nothing.
	    Playlist playlist = currentPlaylist;
	    if (playlist == null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    }
	    String playlistId = playlist.id;
	    // Each of the four ids defaults to 0 when absent, and all four are passed to
	    // getStringArray, so callers need to supply every array.
	    int filenamesResId = intent.getIntExtra(PLAYLIST_FILENAMES_RES_ID, 0);
	    int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
	    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
	    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	    String filename = intent.getStringExtra(PLAYLIST_FILENAME);
	    boolean saveAfterExpanding = false;
	    // Only an empty filename turns saving off; a null filename still reads the flag, and if it
	    // is true, savePlaylist then ends in ERROR_SAVING.
	    if (! "".equals(filename)) {
		saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	    }
	    Playlist expandedPlaylist = null;
	    if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlist.id);
		expandedPlaylist = null;
	    } else if (playlist != null) {
		Resources resources = getResources();
		if (resources != null) {
		    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    if (expander != null) {
			String[] filenames = resources.getStringArray(filenamesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			
			// The current position and the shuffle and repeat modes are copied over so the
			// expanded playlist keeps the old playback state.
			expander.currentIndex = playlist.getCurrentIndex();
			expander.shuffleMode = playlist.shuffleMode;
			expander.repeatMode = playlist.repeatMode;
			expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
		    }
		}
	    }
	    // The expander may be cancelled from onStartCommand or onDestroy while expand runs;
	    // that result is dropped and currentPlaylist stays unchanged.
	    if (expander != null && expander.isCancelled()) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlistId);
		return;
	    } else if (expandedPlaylist != null) {
		    // On success, status becomes EXPANDED and AudioService is told before currentPlaylist
		    // is replaced and the broadcast is sent; an optional save then moves status on to
		    // SAVING and SAVED or ERROR_SAVING.
		    setStatus(PlaylistStatus.EXPANDED);
		    AudioService.onPlaylistExpanded(expandedPlaylist);
		if (expandedPlaylist != null) {
		    Intent resultIntent = new Intent();
		    resultIntent.setAction(PLAYLIST_EXPANDED);
		    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    currentPlaylist = expandedPlaylist;
		    resultIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
		    broadcastManager.sendBroadcast(resultIntent);
		}

		if (saveAfterExpanding) {
		    savePlaylist(expandedPlaylist, filename);
		}
	    } else {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
	    }
	} else if (ACTION_SAVE.equals(action)) {
	    // savePlaylist sets SAVING again itself; setting it here also covers its invalid-argument
	    // path.
	    setStatus(PlaylistStatus.SAVING);
	    savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
	} else if (ACTION_CANCEL.equals(action)) {
	    // Cancelling is handled in onStartCommand
	}
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already running on the worker thread; every intent is still passed to super afterwards.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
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
}
