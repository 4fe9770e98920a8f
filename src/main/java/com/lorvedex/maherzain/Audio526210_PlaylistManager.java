/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome to the app through local broadcasts. onHandleIntent picks a branch by action. LOAD reads
 * a file through Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from
 * four string-array resources, using the current playlist's metadata and
 * Playlist.PlaylistExpander. SAVE writes the current playlist. setStatus keeps the volatile status
 * field and a SharedPreferences copy in step, so the static helpers can read progress from any
 * Context. CANCEL is acted on in onStartCommand on the main thread, and the worker checks the
 * resulting flags after its work. The static currentPlaylist carries the result of one request
 * into later EXPAND and SAVE requests.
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

public class Audio526210_PlaylistManager extends IntentService {
	
	/**
	 * Written by the worker thread and read on the main thread by onDestroy, and also read when
	 * building broadcasts, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL; the worker reads it after a load finishes and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private static final String INTENT_ACTION_PREFIX = "com.lorvedex.maherzain.Audio526210.PlaylistManager.";
	/**
	 * INTENT_ACTION_PREFIX is a compile-time constant, so it already holds its value when these
	 * static initialisers call getActionPrefix.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends without a playlist; it carries EXTRA_STATUS so receivers can tell
	 * STALE from NOT_FOUND or ERROR_LOADING.
	 */
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String SP_NAME = "com.lorvedex.maherzain.Audio526210.PlaylistManager";
	private static final String SP_STATUS = "STATUS"; // A string representing a member of enum PlaylistStatus
	public static final String EXTRA_FILES_RES_ID = 
			"com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = 
			"com.lorvedex.maherzain.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns the age check in loadPlaylist off; when the extra is absent,
	 * the limit is one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lorvedex.maherzain.PlaylistManager.extra.STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	public static final long MILLISECS_PER_DAY = 86400000;
	/**
	 * Replaced by each load and each save, so a cancel from the main thread reaches only the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio526210_PlaylistManager() {
		super("Audio526210_PlaylistManager");
		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while SAVING, so a write in progress can finish; an expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if ( expander != null ) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String action;
		if (intent != null)
		{
			action = intent.getAction();
			// onStartCommand runs on the main thread even while the worker is busy with an earlier
			// intent, so a cancel takes effect at once instead of waiting in the queue. The intent
			// still goes to super and so reaches onHandleIntent, where CANCEL does nothing.
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which loads a file of any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a playlist read before the CANCEL arrived
					// is thrown away and currentPlaylist is left as it was.
					if (cancelled || 
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
					        Intent loadedIntent = new Intent();
					        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // currentPlaylist changes only on a load that succeeds.
					        currentPlaylist = playlist;
					        loadedIntent.putExtra(EXTRA_FILENAME, filename);
					        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						 // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING before
						 // returning null.
						 Intent notLoadedIntent = new Intent();
						 notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						 notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						 // This carries the status at the time of failure, such as STALE,
						 // NOT_FOUND or ERROR_LOADING.
						 notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						 notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						 broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistFilename;
				String playlistId = null;
				// Held in a local so the expansion works on one playlist throughout, even if the
				// static field is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each id should name a string-array resource; a missing extra leaves 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename keeps the extra's value, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(playlistFilename) ? 
						false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expand runs, so CANCEL or onDestroy on the
						// main thread can stop it during a long expansion.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
								sourcePlaylist.title);
						if (expander != null) {
							String filesArr[] = res.getStringArray(filesResId);
							String titlesArr[] = res.getStringArray(titlesResId);
							String descriptionsArr[] = res.getStringArray(descriptionsResId);
							String trackTypesArr[] = res.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.artwork = sourcePlaylist.artwork;
							expander.category = sourcePlaylist.category;
							playlist = expander.expand(filesArr, titlesArr, 
									descriptionsArr, trackTypesArr)
									.getPlaylist();
						}
					}
				}
				// Tested before the success branch, so a cancelled expansion never replaces
				// currentPlaylist, even if it returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
				        Intent expandedIntent = new Intent();
				        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = playlist;
				        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(expandedIntent);
				    }
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    // Saves whatever currentPlaylist holds; if it is null, savePlaylist sets
			    // ERROR_SAVING.
			    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each load gets a new loader, kept in the field so a cancel can reach it.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			long now;
			long age;
			try {
				// The time is taken before the read, so the time spent reading does not add to the
				// age.
				now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				age = now - playlistStore.createdMillis;
				// Example: with maxAgeMillis 86,400,000 and a file created 90,000,000 ms ago, age
				// exceeds the limit, so the status is STALE and the method returns null. A
				// negative age, meaning a creation time later than now, is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					
				} else {
					// Only this path sets FRESH and notifies AudioService.
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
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
	 * Reads the persisted copy, so it works without a running service but may return a value left
	 * by an earlier run. valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SP_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_STATUS)) {
			rc = PlaylistStatus.valueOf(
					sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rc;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status;
		status = readStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status;
		status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status;
		status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load, so onDestroy and CANCEL now see this
			// writer.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
				    e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set first, and commit writes synchronously, so readStatus in another component
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(SP_STATUS, status.name());
				spe.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which stage failed from the status name; the filename and id are added
		// only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio526210_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
