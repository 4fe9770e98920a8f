/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can report progress to any ContextWrapper without binding to the service. Results
 * go out as local broadcasts (loaded, not loaded, expanded, saved, or error carrying the status
 * name). The current playlist lives in a static field that load and expand write and expand and
 * save read, so expand needs an earlier load or a call to setLoadedPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the service and cancels the active
 * loader or expander; the worker checks this after its call returns.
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

public class Audio526209_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts are built from this prefix, while the extras use their own literal
     * keys without the Audio526209 segment, so receivers must match these exact strings.
     */
    public static String getPrefix() {
        return "com.lorvedex.maherzain.Audio526209.PlaylistManager.";
    }

    /**
     * This preferences file holds the last status under PREFS_KEY_STATUS, so the status persists
     * beyond this service instance.
     */
    private static final String PREFS_NAME = "com.lorvedex.maherzain.Audio526209.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.lorvedex.maherzain.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.lorvedex.maherzain.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int (well under 2,147,483,647) and then
     * widened; it applies when a load intent has no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;  // 1 day

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread in onHandleIntent, so a cancel becomes visible to the running step.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The static field is shared by every instance in the process and outlives this service; it is
     * replaced after a successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio526209_PlaylistManager() {
        super("Audio526209_PlaylistManager");
    }

    /**
     * setStatus stores the enum's name(), which valueOf maps back; a stored string that is not a
     * constant name would make valueOf throw, and a missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            readStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio526209_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return Audio526209_PlaylistManager.loadedPlaylist;
    }

    /**
     * Passing the returned intent to startService queues a load of the named file.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio526209_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFile);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // zero disables the staleness check
        return i;
    }

    /**
     * The status comes from preferences, not from a running instance, so it reports the last
     * persisted state even when no service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //  Only cancel loading. Never cancel saving.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses the loader field for its write, so the SAVING check above is
            // what keeps a write's loader from being marked cancelled; the expander is cancelled
            // whatever the status.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, so load, expand and save never overlap
        // within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the read so that isLoadingOrExpanding is true while
                // it runs.
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty name yields ERROR_LOADING; when the name is null the error
                // broadcast carries no filename extra, because broadcastError skips nulls.
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel during the read wins
                    // even if a playlist came back; an expander kept from an earlier expand also
                    // counts if it was cancelled.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getLoadedPlaylist see the new one.
                            Audio526209_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            bIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    } else {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND.
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, not on a file named in the intent.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlistToExpand.id;
                    // All four ids must be supplied; a missing extra reads as 0, which is not a
                    // valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one passes this check; for
                    // example, a null filename with the flag set reaches savePlaylist, which then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it mid-expansion; the source
                            // playlist's metadata is copied onto it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancelled expander takes precedence, so a playlist returned after
                    // cancellation is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed on and also becomes the static result
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later SAVE intent writes the
                            // expanded version.
                            Audio526209_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        // The save runs on this same worker call after the broadcast, so the
                        // persisted EXPANDED status is soon replaced by SAVING and then by SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist loaded, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before savePlaylist validates its arguments, so it is
                // persisted even when the save then fails.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //  Handled in onStartCommand()
            }
        }
    }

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
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again under its own rules.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on failure, staleness or cancellation; each case sets the status except
     * cancellation, which leaves LOADING for the caller to replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
            try {
                //  Ensure playlist is fresh
                final long now = System.currentTimeMillis();

                // The timestamp above is taken before the read, so time spent reading does not
                // count toward the playlist's age.
                loader.read(this, playlistFile);

                //  Must cancel? Bail... ASAP!
                if (loader.isCancelled()) {
                    return loadedPlaylist;
                }
                if (loader.hasFailed()) {
                    setStatus(errorStatus);
                    return loadedPlaylist;
                }

                // For example, with the default limit of 86,400,000 ms, a createdMillis 90,000,000
                // ms before now is STALE, while 3,600,000 ms is fresh; a negative age, meaning a
                // creation time later than now, also counts as stale.
                final long playlistAgeMillisecs = now - loader.createdMillis;
                if (maxAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                    // STALE falls through to the setStatus call after the try, and null is
                    // returned.
                    errorStatus = PlaylistStatus.STALE;
                } else {
                    loadedPlaylist = loader.getPlaylist(this);
                    // Save status
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist in the static
                    // field and broadcasts.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist,
                              String playlistFile) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING, and the
        // error broadcast then carries the filename only if it is non-null.
        boolean error = playlist == null || playlistFile == null || "".equals(playlistFile);
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // The loader here wraps the given playlist for writing; it replaces any loader left
            // from a load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.write(this, playlistFile);
                    // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastManager.sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    // A failed write falls through to the error status and broadcast below.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preferences are updated together, and commit writes synchronously, so
        // the persisted status is current before the next step or broadcast.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String file, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so each caller sets the status before calling
        // this.
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            bIntent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bIntent);
    }

}
