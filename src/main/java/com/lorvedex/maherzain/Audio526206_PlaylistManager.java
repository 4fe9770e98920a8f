/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each step records a status in a field and in shared
 * preferences, so the static is* helpers can read progress from any context without the service
 * instance. A static current playlist links the requests: LOAD and EXPAND replace it, while EXPAND
 * and SAVE read it, so a load or setCurrentPlaylist must come first. A cancel intent is acted on
 * as soon as it arrives by flagging the loader or expander, and the worker checks those flags
 * after each blocking step.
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

public class Audio526206_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread; volatile makes each thread see the other's latest assignment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a cancel intent sets this, it stays true for this service instance, and onStartCommand
	 * then stops the service.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Because it is static, it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio526206_PlaylistManager() {
		super("Audio526206_PlaylistManager");
	}

	/**
	 * Builds an explicit intent that starts this service with the load action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio526206_PlaylistManager.class);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the staleness check.
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the file synchronously and returns the playlist, or null on cancel, failure, a missing
	 * file, an I/O error or staleness. Every null case except cancel first records a status, which
	 * the caller forwards. On success it also hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with maxAge 1000 and createdMillis 1500 ms before now, age is 1500,
				// which exceeds 1000 and gives STALE; a negative age, meaning a creation time
				// after now, is also stale.
				long age = now - loader.createdMillis;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.lorvedex.maherzain.Audio526206.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Every action this service accepts and every broadcast it sends starts with this prefix, and
	 * receivers must match the full prefixed name.
	 */
	public static String getActionPrefix() {
		return "com.lorvedex.maherzain.Audio526206.PlaylistManager.";
	}

	/**
	 * Lets callers install a playlist for a later EXPAND or SAVE without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio526206_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reports success as SAVED plus a PLAYLIST_SAVED broadcast and failure as ERROR_SAVING plus an
	 * error broadcast. A null playlist or a null or empty filename fails at once, before a loader
	 * is created.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the writer in the loader field exposes it to onDestroy, which leaves it running
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, because the success path returns.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit blocks until the write finishes, which happens on the worker thread since every
	 * caller runs inside onHandleIntent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.lorvedex.maherzain.Audio526206.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status as the reason, so callers set the status first; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * isLoading is true for LOADING or EXPANDING and isSaving for SAVING or EXPANDING, so during
	 * an expand all three helpers report true.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, because every broadcast here goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still reading or pending is marked cancelled, unless the status is
		// SAVING; a running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle action.LOAD, action.EXPAND, action.SAVE, and action.CANCEL
	 * intents. In the case of action.EXPAND and NOT cancelled, save the
	 * expanded Playlist to the file if the SAVE_AFTER_EXPANDING parameter
	 * equals true.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING first, so isLoading reports true while the file is read.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME");
				// Without this extra, files older than 86400000 ms count as stale;
				// createLoadIntent passes 0 to skip the check.
				final long maxAge = intent.getLongExtra(
						"com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge); // Blocking call.
				// A cancel that arrived during the read wins even over a successful load, so no
				// loaded broadcast follows a cancel.
				if (this.cancelled
						|| ((this.loader != null) && loader.isCancelled())
						|| ((this.expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent intentOut = new Intent();
						intentOut.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						intentOut.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that a receiver calling getCurrentPlaylist
						// sees the new playlist.
						Audio526206_PlaylistManager.currentPlaylist = playlist;
						intentOut.putExtra(
								"com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
						intentOut.putExtra(
								"com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intentOut);
					}
				} else {
					Intent intentOut = new Intent();
					intentOut.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					intentOut.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					intentOut.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS",
							status.name());
					intentOut.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(intentOut);
				}
				return;
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND builds a new playlist from the current one plus four parallel
				// string-array resources whose ids come from extras.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = Audio526206_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null)
					playlistId = playlistToExpand.id;
				// Each id must name a string-array resource; the default 0 names none, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(
						"com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.lorvedex.maherzain.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename with the flag set still
				// attempts a save, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = !("".equals(filename))
						&& intent.getBooleanExtra(
								"com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled && playlistToExpand != null) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Only id and title go to the constructor; the four fields below are
						// copied from the source before expand runs.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.title);
						if (expander != null) {
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.author = playlistToExpand.author;
							expander.description = playlistToExpand.description;
							expander.category = playlistToExpand.category;
							expander.artwork = playlistToExpand.artwork;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).getPlaylist();
						}
					}
				} else { // currentPlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Checked after expand returns, because a cancel from the main thread can land
				// while it runs.
				if (this.expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is replaced just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intentOut = new Intent();
						intentOut.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						intentOut.addCategory(Intent.CATEGORY_DEFAULT);
						// As with LOAD, the current playlist is swapped before the broadcast; the
						// optional save runs after it, so PLAYLIST_EXPANDED precedes
						// PLAYLIST_SAVED or the save error.
						Audio526206_PlaylistManager.currentPlaylist = expandedPlaylist;
						intentOut.putExtra(
								"com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentOut);
					}
					if (saveAfter)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			// SAVE writes whatever the static current playlist holds, which an earlier LOAD,
			// EXPAND or setCurrentPlaylist must have filled.
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio526206_PlaylistManager.currentPlaylist,
						filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// This action is handled in onStartCommand().
			}
		}
	}

	/**
	 * Cancel the intent for loading, expanding, or saving a Playlist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// the loader and expander while an earlier intent is still being handled on the worker.
		if (null != intent
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			// The cancel intent is still passed to super below, and its branch in onHandleIntent
			// does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
