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
 * Handles the long operations (loading, expanding and saving playlists) asynchronously.
 *
 */
public class Audio526204_PlaylistManager extends IntentService
{
    /**
     * The currently loaded playlist.
     */
    private static  Playlist loadedPlaylist;

    /**
     * The currently running file i/o task.
     */
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * The currently running expansion task.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag indicating whether the user has cancelled current activity.
     */
    private volatile boolean cancelled;

    /**
     * Current status of file input/output or expansion activity.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Manager used to send local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that will load a playlist.
     *
     * @param context the context in which to create the intent
     * @param filename the name of the file from which to load the playlist
     * @return the desired intent
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(
                getPrefix() + "action.LOAD",
                null, context, Audio526204_PlaylistManager.class);

        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
        // A max age of zero makes loadPlaylist skip the expiry check, while an intent built
        // without this extra falls back to 86400000 ms, which is one day, in onHandleIntent.
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the name of the file from which to load the playlist
     * @param maxAgeMillis the maximum age of the playlist file (in milliseconds);
     * zero or less means that the age is not checked
     * @return the newly loaded playlist
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis)
    {
        Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistLoader();

        if (this.fileTask != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();

                this.fileTask.read(this, filename);

                if (!this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
                    // The current time is taken before the load, so the age is measured from when
                    // loading began. A timestamp later than that time gives a negative age, which
                    // counts as stale.
                    final long fileAgeMillis = currentTimeMillis - this.fileTask.createdMillis;

                    //If there is a time-to-live for the songs in the playlist, check to see
                    //whether they have expired.
                    if (maxAgeMillis > 0
                            && (fileAgeMillis < 0  //the file timestamp is invalid
                             || fileAgeMillis > maxAgeMillis)) {
                        //The songs have expired (or we somehow managed to load a file with a
                        //future timestamp):
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        //The songs have not expired:
                        playlist = this.fileTask.getPlaylist(this);
                        // The status is persisted before AudioService is notified, so anything it
                        // triggers that reads the saved status already sees FRESH.
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }

                } else if (this.fileTask.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException x) {
                // A missing file is reported as NOT_FOUND, not as a loading error, so callers can
                // tell the two apart. In both cases the method returns null.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException x) {
                x.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null is returned when the load was cancelled, failed, went stale or threw; the status
        // set above says which.
        return playlist;
    }

    /**
     * Gets previously saved status on the previous use of the service.
     *
     * @param context the context whose preferences hold the status
     * @return the previous status (or PlaylistStatus.UNKNOWN if no status was saved)
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.lorvedex.maherzain.Audio526204.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf throws if the stored string is not a PlaylistStatus constant, for
                // example after a constant is renamed.
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Gets the prefix of the actions and broadcasts of this service.
     *
     * @return the prefix of the actions and broadcasts of this service.
     */
    public static String getPrefix()
    {
        return "com.lorvedex.maherzain.Audio526204.PlaylistManager.";
    }

    /**
     * Sets the current in-memory playlist.
     *
     * @param loaded New current playlist
     */
    static void setLoadedPlaylist(final Playlist loaded)
    {
        loadedPlaylist = loaded;
    }

    /**
     * Saves a playlist to the device's file system.
     *
     * @param playlist the playlist to be saved
     * @param filename Name of the file to which the playlist is to be saved.
     */
    private void savePlaylist(
                      Playlist playlist, final String filename)
    {
        boolean success = false;

        // A null or empty filename, or no playlist, skips straight to the failure path below,
        // which reports ERROR_SAVING.
        if (null != playlist && null != filename && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.fileTask = new Playlist.PlaylistLoader(playlist);

            // If we were able to do all the initialization to save the playlist...
            if (this.fileTask != null) {
                try {
                    this.fileTask.write(this, filename);
                    // The success flag is set only after save returns without throwing, so any
                    // IOException falls through to the error broadcast.
                    success = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);

                } catch (final IOException x) {
                    x.printStackTrace();
                }
            }
        }

        // This single failure exit covers both invalid arguments and an IOException during the
        // save.
        if (!success) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename,null);
        }
    }

    /**
     * Sets the current status in preferences.
     *
     * @param status the new status
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // The status is mirrored into shared preferences so that the static isLoading, isSaving
        // and isExpanding helpers can read it from another component's context.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvedex.maherzain.Audio526204.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status (and optionally the file name and playlist ID).
     *
     * @param filename the name of a file (if any) related to the error to be reported
     * @param playlistId the ID of the playlist (if any) related to the error to be reported
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the status at the time of sending, so setStatus must run
        // before this method is called.
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS", this.status.name());

        if (null != filename) {
            intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != playlistId) {
            intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the currently loaded playlist.
     *
     * @return the playlist (or null if no playlist is loaded).
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Determines whether the specified context is currently expanding a playlist.
     *
     * @param context the context from which to check the manager's status
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the specified context is currently loading a playlist.
     *
     * @param context the context from which to check the manager's status
     * @return true if loading, false otherwise
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, and isSaving also counts it, because an expansion may go on
        // to save the result.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the specified context is currently saving a playlist.
     *
     * @param context the context from which to check the manager's status
     * @return true if saving, false otherwise
     */
    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Constructor.
     */
    public Audio526204_PlaylistManager()
    {
        super("Audio526204_PlaylistManager");
    }

    /**
     * Gets the local broadcast manager.
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running file task (unless a playlist is being saved)
     * and a running expansion task.
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish when the service is destroyed; only pending or
        // running loads are cancelled.
        if (this.status != PlaylistStatus.SAVING
                && this.fileTask != null
                && (this.fileTask.isPending() || this.fileTask.isRunning())) {

            // A loader is cancelled by setting its state directly, while an expander is cancelled
            // through its cancel method.
            this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the intent for an asynchronous long operation.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (null != intent) {
            final String action = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action)) {
                // The status is persisted as LOADING before the filename is checked, so a failed
                // request still leaves a final ERROR_LOADING status behind.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME");

                final long maxAgeMillis = intent
                        .getLongExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (null == filename || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(
                            filename, maxAgeMillis);

                    // The cancel flag and the task states are checked before the result is used,
                    // so a cancelled request is reported as CANCELLED_LOADING even if a playlist
                    // was returned.
                    if (this.cancelled ||
                            this.fileTask != null  &&  this.fileTask.isCancelled()
                            || this.expander != null  &&  this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename,null);

                    } else if (null != playlist) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static loaded playlist is replaced before the broadcast is sent,
                            // so receivers that call getLoadedPlaylist see the new one.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
                                    filename);
                            loadedIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }

                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This broadcast covers STALE, NOT_FOUND, ERROR_LOADING and a load that
                        // did not complete; the STATUS extra tells them apart.
                        notLoadedIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS",
                                this.status.name());
                        notLoadedIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
                                filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local variable, so a concurrent
                // setLoadedPlaylist cannot change it partway through expansion.
                final Playlist playlist = loadedPlaylist;
                Playlist expanded = null;

                if (null != playlist) {
                    final int filesResId = intent
                            .getIntExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titlesResId = intent
                            .getIntExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int descriptionsResId = intent
                            .getIntExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypesResId = intent
                            .getIntExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent
                            .getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME");

                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag. An empty
                    // filename turns it off here; a null filename gets through this test but then
                    // fails in savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent
                            .getBooleanExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,playlist.id);

                    } else if (null != playlist) {
                        final Resources resources = this.getResources();

                        if (null != resources) {

                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (null != this.expander) {
                                // A resource ID left at its default of 0 is passed to
                                // getStringArray, which throws Resources.NotFoundException for it.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the settings of the loaded playlist...
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.description = playlist.description;
                                this.expander.source = playlist.source;

                                // expand returns the expander itself, so getPlaylist reads the
                                // same instance whose metadata was copied above.
                                expanded = this.expander
                                        .expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes
                                            )
                                        .getPlaylist();
                            }
                        }
                    }

                    // An expander that was cancelled during expand is reported as
                    // CANCELLED_EXPANDING even if it returned a result.
                    if (null != this.expander && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,playlist.id);

                    } else if (null != expanded) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a following SAVE action writes the expanded version.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null,playlist.id);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,null);
                }

            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME");

                // The save uses whatever playlist is loaded at the moment this intent is handled;
                // with none loaded, it reports ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    /**
     * Handle a cancellation request.
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (null != intent
                && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {

            // Cancellation is handled here on the main thread, because onHandleIntent runs
            // requests one at a time on a worker thread and would not see this intent until the
            // current task finished.
            this.cancelled = true;

            if (this.fileTask != null) {
                this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // Passing the cancel intent on to the superclass also queues it for onHandleIntent, which
        // ignores it because it matches no action there.
        return super.onStartCommand(intent, flags, startId);
    }
}
