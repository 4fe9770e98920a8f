/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * file into a Playlist, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static readStatus and isBusy helpers
 * can answer from any context. Results go out as local broadcasts that carry the filename,
 * playlist id or status. A successful LOAD or EXPAND replaces the static current playlist, which
 * EXPAND and SAVE work from. CANCEL is intercepted in onStartCommand on the main thread, where it
 * flags the service, cancels any loader or expander in progress and stops the service.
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

/** Background service that loads, expands and saves playlists. */
public class Audio526201_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives each service instance; EXPAND and SAVE read it, and LOAD and EXPAND
   * replace it only on success.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
   * cancel it on the main thread; SAVE reuses it as the writer.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Assigned by EXPAND on the worker thread and cancelled from the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistExpander builder;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
   * broadcast read it, so the status must be set before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL in onStartCommand and checked by the worker after a LOAD and before an EXPAND.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any intent is handled.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio526201_PlaylistManager() {
    super("Audio526201_PlaylistManager");
  }

  /** Creates an intent that loads a playlist file regardless of its age. */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.LOAD", null, context, Audio526201_PlaylistManager.class);
    intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default used when
    // this extra is absent.
    intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /** Loads a playlist file synchronously unless it is older than maxAgeMillisecs (when positive).
      Returns null otherwise or on error. */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    // Kept in the field so a CANCEL or onDestroy on the main thread can mark it cancelled while
    // read blocks.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before reading, so the age is measured from when the load began.
        final long now = System.currentTimeMillis();
        loader.read(this, filename);
        // A load that was cancelled without failing sets no status here; onHandleIntent turns it
        // into CANCELLED_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          // loading cancelled or failed
          playlist = null;
          if (loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          final long age = now - loader.createdMillis;
          // Example: with the one-day default of 86,400,000 ms, a file created two days ago has
          // age 172,800,000 and is STALE. A creation time later than now gives a negative age and
          // is STALE too. A max age of 0 or less skips the check.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            // file exists and is still fresh
            playlist = loader.getPlaylist(this);
            // FRESH is recorded before getPlaylist's result is known, so a null playlist still
            // reports FRESH and the caller broadcasts NOT_LOADED carrying that status.
            setStatus(PlaylistStatus.FRESH);
            // share the loaded playlist with the audio service
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (final FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must come first to
        // report NOT_FOUND rather than ERROR_LOADING.
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        playlist = null;
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status last written by setStatus from shared preferences, so it works from any
   * context even with no service running. A missing entry gives UNKNOWN, and the stored name must
   * match a PlaylistStatus constant for valueOf to succeed.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences("com.lorvedex.maherzain.Audio526201.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /** Returns the prefix shared by this service's actions and broadcasts. */
  public static String getActionPrefix() {
    return "com.lorvedex.maherzain.Audio526201.PlaylistManager.";
  }

  /** Sets the currently active playlist. */
  static void setCurrentPlaylist(final Playlist playlist) {
    Audio526201_PlaylistManager.currentPlaylist = playlist;
  }

  /** Writes the playlist to a file and broadcasts the result. */
  private void savePlaylist(final Playlist playlist, final String filename) {
    final boolean success;
    // A null playlist or a null or empty filename skips writing and reports ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename)) {
      success = false;
    } else {
      success = true;
    }
    if (success) {
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist in order to write it; holding it in the field while the
      // status is SAVING keeps onDestroy from cancelling the write.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // Receivers of PLAYLIST_SAVED get the filename but no status extra.
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        } catch (final IOException e) {
          e.printStackTrace();
          // The status is set before broadcastError because that method reads the status field.
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the field and commits to shared preferences synchronously, so a readStatus call right
   * after sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences("com.lorvedex.maherzain.Audio526201.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends an ERROR broadcast with the current status name; the filename and playlist id are added
   * only when non-null, so receivers must allow either to be absent.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /** Returns the currently active playlist. */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than this instance's field, so it reports the last status
   * written even when no service is running.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isBusyLoading(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as busy for both loading and saving, since an expand can end with a save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Local broadcasts stay within this app's process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // don't cancel the loader while a playlist is being saved
    if (status != PlaylistStatus.SAVING) {
      // The loader is cancelled by setting its state directly; the expander below is cancelled
      // whatever the status.
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (builder != null && (builder.isRunning() || builder.isPending())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND
      // and SAVE never overlap within one instance.
      if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // handle load action
        final String filename = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME");
        // Without the extra, the max age is 1000*60*60*24 = 86,400,000 ms.
        final long maxAgeMillisecs = intent.getLongExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 /* 1 day */);
        final boolean filenameOK;
        // A null or empty filename fails at once with ERROR_LOADING, with no file access.
        if (filename == null || "".equals(filename)) {
          filenameOK = false;
        } else {
          filenameOK = true;
        }
        if (!filenameOK) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked first, so a playlist that loaded before the CANCEL arrived is
          // still discarded.
          if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            // time to broadcast result
            if (loadedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before sending, so a receiver calling
              // getCurrentPlaylist sees the new playlist.
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // time to broadcast result
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is the one loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or
            // FRESH.
            broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.EXPAND".equals(action)) {
        // expand the current playlist with the tracks listed in resource arrays
        setStatus(PlaylistStatus.EXPANDING);
        // verify valid playlist
        final Playlist templatePlaylist = currentPlaylist;
        // EXPAND needs a playlist from an earlier LOAD or EXPAND, or from setCurrentPlaylist.
        if (templatePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        boolean saveAfterExpanding = false;
        Playlist expandedPlaylist = null;
        // Captured so that the error broadcasts below carry the template's id.
        final String playlistId = templatePlaylist.id;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, templatePlaylist.id);
          expandedPlaylist = null;
        } else if (templatePlaylist != null) {
          filesResId = intent.getIntExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME");
          // An empty filename means no save target and leaves saveAfterExpanding false. A null
          // filename still reads the flag, and savePlaylist then reports ERROR_SAVING.
          if ("".equals(filename)) {
            filename = null;
          } else {
            saveAfterExpanding = intent.getBooleanExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          final Resources resources = getResources();
          if (resources != null) {
            // Stored in the field so that CANCEL or onDestroy can cancel the expand from the main
            // thread.
            builder = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
            if (builder != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The template's metadata that the expander's constructor doesn't take is copied
              // over before expanding.
              builder.description = templatePlaylist.description;
              builder.author = templatePlaylist.author;
              builder.category = templatePlaylist.category;
              builder.artwork = templatePlaylist.artwork;
              expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).getPlaylist();
            }
          }
        }
        // A cancelled expander takes precedence over any playlist it produced.
        if (builder != null && builder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // share the playlist with the audio service
          AudioService.onPlaylistExpanded(expandedPlaylist);
          // time to broadcast result
          if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, as in LOAD.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Saving follows the EXPANDED broadcast, moving the status on to SAVING and then to
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes the static currentPlaylist, so it must follow a successful LOAD or EXPAND or
        // a setCurrentPlaylist; with no playlist it ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        // handle save action
        savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME"));
      } else if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.CANCEL".equals(action)) {
        // handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at once
      // instead of waiting behind the running task.
      if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        // stopSelf leads to onDestroy, which again cancels whatever loader or expander is still
        // running.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
