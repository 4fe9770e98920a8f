/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying the filename, playlist ID or
 * status name. Every status change is written to SharedPreferences under "STATUS", so the static
 * getStatus and is* helpers can read progress from any context without a service instance. The
 * static currentPlaylist links the requests: a successful load or expand replaces it, and expand
 * and save read it, so a load or setCurrentPlaylist must come first. A cancel request is handled
 * in onStartCommand on the main thread by flagging the running loader or expander, and
 * onHandleIntent checks those flags after the work returns.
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

/**
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio526208_PlaylistManager extends IntentService {
    /**
     * Action strings for incoming requests; they start with the same prefix that getActionPrefix
     * returns.
     */
    private static final String ACTION_LOAD = "com.lorvedex.maherzain.Audio526208.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvedex.maherzain.Audio526208.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvedex.maherzain.Audio526208.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvedex.maherzain.Audio526208.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions, each sent with CATEGORY_DEFAULT through LocalBroadcastManager,
     * so only receivers in this process get them.
     */
    private static final String PLAYLIST_LOADED = "com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.lorvedex.maherzain.Audio526208.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts (without the "Audio526208"
     * segment), so senders and receivers must use these exact strings.
     */
    private static final String ExtraLoadPlaylistFilename = "com.lorvedex.maherzain.PlaylistManager.extra.FILENAME";
    private static final String ExtraPlaylistMaxAge = "com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ExtraPlaylistStatus = "com.lorvedex.maherzain.PlaylistManager.extra.STATUS";
    private static final String ExtraPlaylistID = "com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ExtraPlaylistFilesResId = "com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID";
    private static final String ExtraPlaylistTitlesResId = "com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ExtraPlaylistDescriptionsResId = "com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ExtraPlaylistTrackTypesResId = "com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ExtraSavePlaylistAfterExpanding = "com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // 24 hours in milliseconds
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Static, so it outlives one service instance and is shared with the static accessors;
     * onHandleIntent sets it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on a cancel request; onHandleIntent reads it after a load and
     * before starting an expansion.
     */
    private volatile boolean cancelled;

    /**
     * The loader or expander in flight, kept in fields so main-thread code can mark it cancelled
     * while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader fileOperation;
    private volatile Playlist.PlaylistExpander expansion;

    public Audio526208_PlaylistManager() {
        super("Audio526208_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * maxAge > 0; without this extra the default of 24 hours would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio526208_PlaylistManager.class);
        intent.putExtra(ExtraLoadPlaylistFilename, filename);
        intent.putExtra(ExtraPlaylistMaxAge, 0L);
        return intent;
    }

    /**
     * Load a playlist from the given file.
     * 
     * @return Returns the Playlist item that was loaded, or null if it could
     *         not be loaded or is older than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;

        fileOperation = new Playlist.PlaylistLoader();
        if (fileOperation != null)
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                fileOperation.read(this, filename);
                // A cancelled read returns null without changing the status; onHandleIntent then
                // sees the cancelled loader and reports CANCELLED_LOADING.
                if (fileOperation.isCancelled() || fileOperation.hasFailed()) {
                    if (fileOperation.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return ret;
                }
                long playlistAge = now - fileOperation.createdMillis;
                // With the default max age of 86,400,000: if now is 100,000,000 and createdMillis
                // is 10,000,000, the age is 90,000,000, which is over the limit, so the status
                // becomes STALE and null is returned. A negative age, meaning a creation time
                // later than now, is also treated as stale.
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    ret = fileOperation.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // the PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(ret);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return ret;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any ContextWrapper. It
     * returns UNKNOWN when nothing is stored yet. Enum valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper myContext) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = myContext.getSharedPreferences(
                "com.lorvedex.maherzain.Audio526208.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    public static String getActionPrefix() {
        return "com.lorvedex.maherzain.Audio526208.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist audioPlaylist) {
        currentPlaylist = audioPlaylist;
    }

    /**
     * Save a Playlist to the given file.
     */
    private void savePlaylist(Playlist audioPlaylist, String filename) {
        // A null playlist or a null or empty filename ends the save at once with ERROR_SAVING and
        // an error broadcast; the filename is left out of that broadcast when it is null.
        if (audioPlaylist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        // The loader is stored in fileOperation, but while the status is SAVING, onDestroy leaves
        // it alone so the write can finish.
        fileOperation = new Playlist.PlaylistLoader(audioPlaylist);
        if (fileOperation != null) {
            try {
                fileOperation.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(ExtraLoadPlaylistFilename, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            return;
        }
    }

    /**
     * commit() writes synchronously, so the new status is already stored when the next step runs
     * or a broadcast goes out. This is what keeps the static getStatus readers in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvedex.maherzain.Audio526208.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper myContext) {
        return getStatus(myContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so callers see the expansion step as part of loading.
     */
    static boolean isLoading(ContextWrapper myContext) {
        PlaylistStatus status = getStatus(myContext);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper myContext) {
        PlaylistStatus status = getStatus(myContext);
        return status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The current status name goes into every error broadcast, so receivers can tell which stage
     * failed (for example ERROR_LOADING or CANCELLED_EXPANDING).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ExtraPlaylistStatus, status.name());
        if (filename != null) {
            broadcast.putExtra(ExtraLoadPlaylistFilename, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(ExtraPlaylistID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is set before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips cancelling the loader while a save is in progress; otherwise a running or pending
        // loader is switched straight to the CANCELLED state.
        if (status != PlaylistStatus.SAVING) {
            if (fileOperation != null) {
                if (fileOperation.isRunning() || fileOperation.isPending()) {
                    fileOperation.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expansion != null) {
            if (expansion.isRunning() || expansion.isPending()) {
                expansion.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so even a rejected request moves
            // the status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra(ExtraLoadPlaylistFilename);
            // An intent with no max-age extra gets the 24-hour default; intents from
            // createLoadIntent always carry 0.
            final long maxAge = intent.getLongExtra(ExtraPlaylistMaxAge,
                    DEFAULT_PLAYLIST_MAX_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAge);
            // Cancellation is checked first, so a playlist that finished loading is still dropped
            // if a cancel arrived meanwhile. An expander left over from an earlier expand that was
            // cancelled also counts.
            if (cancelled
                    || (fileOperation != null && fileOperation.isCancelled())
                    || (expansion != null && expansion.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loaded != null) {
                if (loaded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loaded;
                    broadcast.putExtra(ExtraLoadPlaylistFilename, filename);
                    broadcast.putExtra(ExtraPlaylistID, loaded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // loadPlaylist already stored the reason (STALE, NOT_FOUND or ERROR_LOADING, or
                // FRESH if the read returned no playlist), and it is sent as the status extra.
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(ExtraPlaylistStatus, status.name());
                broadcast.putExtra(ExtraLoadPlaylistFilename, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the current playlist into a full playlist
            // using the details given in the string-array resources.
            Playlist audioPlaylist = currentPlaylist;
            if (audioPlaylist != null) {
                String playlistId = audioPlaylist.id;
                // Missing resource-ID extras default to 0.
                final int filesResourceId = intent.getIntExtra(
                        ExtraPlaylistFilesResId, 0);
                final int titlesResourceId = intent.getIntExtra(
                        ExtraPlaylistTitlesResId, 0);
                final int descriptionsResourceId = intent.getIntExtra(
                        ExtraPlaylistDescriptionsResId, 0);
                final int trackTypesResourceId = intent.getIntExtra(
                        ExtraPlaylistTrackTypesResId, 0);
                String filename = intent
                        .getStringExtra(ExtraLoadPlaylistFilename);
                // An empty filename turns off the save after expansion. A null filename passes
                // this check, but savePlaylist then rejects it with ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(
                                ExtraSavePlaylistAfterExpanding, false);

                Playlist fullPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, audioPlaylist.id);
                } else if (audioPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts with the current playlist's id and title, and the
                        // next lines copy its remaining metadata across before the track arrays
                        // are applied.
                        expansion = new Playlist.PlaylistExpander(audioPlaylist.id,
                                audioPlaylist.title);
                        if (expansion != null) {
                            String[] filesArray = res
                                    .getStringArray(filesResourceId);
                            String[] titlesArray = res
                                    .getStringArray(titlesResourceId);
                            String[] descriptionsArray = res
                                    .getStringArray(descriptionsResourceId);
                            String[] trackTypesArray = res
                                    .getStringArray(trackTypesResourceId);

                            expansion.description = audioPlaylist.description;
                            expansion.category = audioPlaylist.category;
                            expansion.author = audioPlaylist.author;
                            expansion.artwork = audioPlaylist.artwork;

                            // The four arrays are passed side by side as files, titles,
                            // descriptions and track types; the expanded playlist comes from the
                            // expander's getPlaylist.
                            fullPlaylist = expansion.expand(filesArray, titlesArray,
                                    descriptionsArray, trackTypesArray)
                                    .getPlaylist();
                        }
                    }
                }

                // A cancel during expansion wins over a result; the error broadcast carries the ID
                // captured before expansion began.
                if (expansion != null && expansion.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (fullPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(fullPlaylist);

                    if (fullPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = fullPlaylist;
                        broadcast.putExtra(ExtraPlaylistID, fullPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the EXPANDED broadcast, so the stored status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(fullPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Sets SAVING early so status readers see it at once; savePlaylist may replace it with
            // ERROR_SAVING if the input is rejected.
            setStatus(PlaylistStatus.SAVING);
            // Save the current playlist to the requested file.
            savePlaylist(currentPlaylist, 
                    intent.getStringExtra(ExtraLoadPlaylistFilename));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, even while the
        // worker is busy with another request, so the flags set here reach the work in progress.
        // stopSelf then leads to onDestroy, which repeats the cancel checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileOperation != null)
                fileOperation.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expansion != null)
                expansion.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
