package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** This is an IntentService that can be used to load, expand and save a Playlist on a separate thread */
public class Audio526199_PlaylistManager extends IntentService {
	  /** The PlaylistManager status */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/** The current playlist that was most recently loaded or expanded */
		private static Playlist currentPlaylist;
		/** The playlist loader used to load and save playlists */
		private volatile Playlist.PlaylistLoader playlistLoader;
		/** The playlist expander used to expand playlists */
		private volatile Playlist.PlaylistExpander playlistExpander;
		/** An attribute used to determine whether the current operation is cancelled */
		private volatile boolean cancelled;
		/** A local broadcast manager used to broadcast events to registered receivers */
		private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * IntentService runs every queued Intent one at a time on a single worker thread, so load,
	 * expand and save never overlap within one instance.
	 */
	public Audio526199_PlaylistManager() {
		super("Audio526199_PlaylistManager");
	}
	
	/** An action used in Intents to cause PlaylistManager to load a playlist */
	protected static final String ACTION_LOAD = "com.lorvedex.maherzain.Audio526199.PlaylistManager.action.LOAD";
	/** An action used in Intents to cause PlaylistManager to save a playlist */
	protected static final String ACTION_SAVE = "com.lorvedex.maherzain.Audio526199.PlaylistManager.action.SAVE";
	/** An action used in Intents to cause PlaylistManager to cancel the current related operation */
	protected static final String ACTION_CANCEL = "com.lorvedex.maherzain.Audio526199.PlaylistManager.action.CANCEL";
	/** An action used in Intents to cause PlaylistManager to expand a playlist */
	protected static final String ACTION_EXPAND = "com.lorvedex.maherzain.Audio526199.PlaylistManager.action.EXPAND";
	
	/** A broadcast filter for if the playlist loads successfully */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** A broadcast filter for if the playlist does not load successfully */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** A broadcast filter for if the playlist saves successfully */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** A broadcast filter for if an error occurs during a PlaylistManager operation */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/** A broadcast filter for if the playlist expands successfully */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** The extra used by the PlaylistManager to specify the maximum age of a playlist file in milliseconds */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The extra used by broadcast Intents to identify a filename */
	public static final String EXTRA_FILENAME = "com.lorvedex.maherzain.PlaylistManager.extra.FILENAME";
	/** The extra used by PlaylistManager to specify a resourceId for an array of filenames for expansion */
	protected static final String EXTRA_FILES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID";
	/** The extra used by PlaylistManager to specify a resourceId for an array of titles for expansion */
	protected static final String EXTRA_TITLES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID";
	/** The extra used by PlaylistManager to specify a resourceId for an array of descriptions for expansion */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The extra used by PlaylistManager to specify a resourceID for an array of track types for expansion */
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** The extra used PlaylistManager to specify whether the playlist should be saved after expanding */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** The extra used by broadcasts Intents to identify the playlist*/
	public static final String EXTRA_PLAYLIST_ID = "com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID";
	/** The extra used by broadcast Intents to identify the playlist load status */
	public static final String EXTRA_STATUS = "com.lorvedex.maherzain.PlaylistManager.extra.STATUS";
	
	/**
	 * Create an Intent that will cause the PlaylistManager to load a playlist
	 * @param context the creator of the Intent
	 * @param filename identifies the playlist to load
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age is forced to 0 so this load skips the staleness check entirely; an Intent
		// without the extra would instead get the one-day default in onHandleIntent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio526199_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Attempt to load a playlist from a file
	 * @param filename the file to load the playlist from (if it can be determined)
	 * @param playlistMaxAge the maximum number of milliseconds a playlist can be old for it to be considered fresh
	 * @return the loaded playlist or null if the load failed
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAge) {
	  Playlist newPlaylist = null;
	  playlistLoader = new Playlist.PlaylistLoader();
	  if (playlistLoader != null) {
			try {
				// The reference time is taken before reading, so a slow read does not add to the
				// computed age of the file.
				long fileTimestamp = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = fileTimestamp - playlistLoader.createdMillis;
					// A max age of 0 or less disables the check. A timestamp in the future gives a
					// negative age and also counts as stale; for example, with max age 86400000 a
					// file written 90000000 ms ago has age 90000000 and is rejected.
					if (playlistMaxAge > 0 && (age < 0 || age > playlistMaxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Only reached when the read neither failed nor was cancelled; otherwise the
					// method returns null, after setting ERROR_LOADING for a failed read, and the
					// caller then reports it.
					newPlaylist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	  }
	  return newPlaylist;
	}

	/**
	 * Determines whether the PlaylistManager is currently loading a playlist
	 * @param wrapper the context from which the function is being called
	 * @return flag indicating whether the PlaylistManager is currently being used
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		// The status is read from preferences rather than the field, so callers outside the
		// service see the last state written by whichever instance ran.
		PlaylistStatus storedStatus = getStatus(wrapper);
		boolean isLoading = storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	  return isLoading;
	}
	
	/**
	 * Determines whether the PlaylistManager is currently saving a playlist
	 * @param wrapper the context from which the function is being called
	 * @return flag indicating whether the PlaylistManager is currently being used
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus storedStatus = getStatus(wrapper);
		// EXPANDING counts as both loading and saving, so callers checking either flag treat an
		// expansion as busy.
		boolean isSaving = storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	  return isSaving;
	}
	
	/**
	 * Determines whether the PlaylistManager is currently expanding a playlist
	 * @param wrapper the context from which the function is being called
	 * @return flag indicating whether the PlaylistManager is currently being used
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean isExpanding = getStatus(wrapper) == PlaylistStatus.EXPANDING;
	  return isExpanding;
	}
	
	/**
	 * Gets the status of the PlaylistManager stored in the preferences
	 * @param wrapper the context from which the function is being called
	 * @return the status of the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    // This preference file name and the "STATUS" key must match those used in setStatus.
    SharedPreferences prefs = wrapper.getSharedPreferences("com.lorvedex.maherzain.Audio526199.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
    	// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    	// name, for example after a constant is renamed.
    	storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
	  return storedStatus;
	}
	
	/**
	 * Get a prefix that the PlaylistManager can use for its actions
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "com.lorvedex.maherzain.Audio526199.PlaylistManager.";
	}
	
	/**
	 * This is provided so that a saved playlist can be set as the currently loaded playlist
	 * @param playlist the playlist to make current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Attempts to save a playlist
	 * @param newPlaylist the playlist to save
	 * @param filename the file to save the playlist under (if it can be determined)
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		// A null playlist, null filename or empty filename skips the write and falls through to
		// the ERROR_SAVING broadcast below.
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(newPlaylist);
		  if (playlistLoader == null) return;
		  
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the PlaylistManager status and store it in the preferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    // commit writes synchronously so that getStatus called from another component right afterwards
    // sees the new value.
    SharedPreferences prefs = getSharedPreferences("com.lorvedex.maherzain.Audio526199.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
    	SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
      	prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
      }
    }
	}

	/**
	 * Broadcast an Intent with an error
	 * @param filename the filename related to the error
	 * @param playlistId the id of the playlist related to the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent so receivers can tell which operation failed, for example
		// ERROR_SAVING or CANCELLED_EXPANDING.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Gets the current playlist
	 * @return the current playlist or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Create the IntentService
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any Intent is handled, because every broadcast goes through this
		// manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Destroy the IntentService
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is writing is not cancelled while the status is SAVING, so a save in
		// progress is allowed to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle the given Intent
	 * @param intent an Intent specifying the playlist manager action
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load, so a cancel that arrives during the read
				// turns any result into CANCELLED_LOADING and no loaded broadcast is sent.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
			    if (playlist != null) {
			    	final Intent bcastIntent = new Intent();
			    	bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The current playlist is only replaced after a successful, uncancelled load.
			    	currentPlaylist = playlist;
			    	bcastIntent.putExtra(EXTRA_FILENAME, filename);
			    	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	broadcastManager.sendBroadcast(bcastIntent);
			    }
				} else {
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status holds the reason, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcastIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
  				final String origId = origPlaylist.id;
  				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
  				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
  				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
  				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
  				final String filename = intent.getStringExtra(EXTRA_FILENAME);
  				// A null filename still passes this check, but savePlaylist then rejects it and
  				// broadcasts ERROR_SAVING.
  				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  				Playlist playlist = null;
  				if (!cancelled) {
	 					final Resources resources = getResources();
	    			if (origPlaylist != null && resources != null) {
	    				playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
	    				if (playlistExpander != null) {
	    					// Resource ids default to 0 when the extra is missing, and
	    					// getStringArray(0) throws Resources.NotFoundException.
	    					String expandFiles[] = resources.getStringArray(filesResId);
		    				String expandTitles[] = resources.getStringArray(titlesResId);
		    				String expandDescriptions[] = resources.getStringArray(descriptionsResId);
		    				String expandTrackTypes[] = resources.getStringArray(trackTypesResId);
		    				// The expander keeps the current playlist's description, author, artwork
		    				// and category; the resource arrays give its tracks.
		    				playlistExpander.description = origPlaylist.description;
		    				playlistExpander.author = origPlaylist.author;
		    				playlistExpander.artwork = origPlaylist.artwork;
		    				playlistExpander.category = origPlaylist.category;
		    				playlist = playlistExpander.expand(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).getPlaylist();
	    				}
	    			}
  				} else {
  					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  					broadcastError(null, origPlaylist.id);
  				}
  				
  				// An expander left over from an earlier Intent can also trigger this check,
  				// because the field is not cleared between Intents.
  				if (playlistExpander != null && playlistExpander.isCancelled()) {
  					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  					broadcastError(null, origId);
  					return;
  				}
  				
  				if (playlist != null) {
      			setStatus(PlaylistStatus.EXPANDED);
      			// AudioService is given the expanded playlist, and receivers of the broadcast get
      			// the id of the same new playlist.
      			AudioService.onPlaylistExpanded(playlist);
      			if (playlist != null) {
      				final Intent bcastIntent = new Intent();
      				bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      				currentPlaylist = playlist;
      				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      				broadcastManager.sendBroadcast(bcastIntent);
      			}
            if (saveAfterExpanding) {
            	savePlaylist(playlist, filename);
            	return;
            }
          } else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, origId);
    			}
				} else {
					// This is reached when there is no current playlist to expand, so no playlist
					// id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
  				broadcastError(null, null);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio526199_PlaylistManager.EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand */
				return;
			}
		}
	}
	
	/**
	 * If the intent is a cancel request, cancel the current op and terminate the IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here on the main thread, because onHandleIntent would only
		// see them after the current job finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never reset, so every later Intent queued to this same instance is also
			// treated as cancelled.
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		// The cancel Intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent,flags,startId);
	}
}
