package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists, with static status helper methods.
 */

public class Audio526200_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written from onDestroy and read by broadcastError, so it keeps the last value set by
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by an ACTION_CANCEL start; it is never cleared, so every later load or expand
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the loaded or expanded playlist outlives this service instance; ACTION_EXPAND and
	 * ACTION_SAVE act on it.
	 */
	private static Playlist currentPlaylist;

	private static final String prefix = "com.lorvedex.maherzain.Audio526200.PlaylistManager.";

	/*
	 * Intents
	 */
	private static final String ACTION_LOAD = prefix + "action.LOAD";
	/**
	 * These extras use a different prefix than the actions, so senders must use these exact keys,
	 * not getPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.lorvedex.maherzain.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_SAVE = prefix + "action.SAVE";

	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_CANCEL = prefix + "action.CANCEL";

	/*
	 * Broadcasts
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

	/*
	 * Broadcast extras
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.lorvedex.maherzain.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lorvedex.maherzain.PlaylistManager.extra.STATUS";

	public Audio526200_PlaylistManager()
	{
		super("Audio526200_PlaylistManager");
	}

	/*
	 * Helper method to create an intent that loads the given playlist file with no age limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio526200_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist; an intent without this extra gets a one-day
		// limit instead.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return ret;
	}

	/*
	 * Loads a Playlist from the given file and returns that Playlist, unless it is older than
	 * maxAgeMillisecs (0 or less means no age limit).
	 * 
	 * @return a Playlist object
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long timestamp = loader.createdMillis;
					// Taken before load(), so time spent loading does not count toward the age; a
					// timestamp in the future gives a negative age and is treated as stale.
					long age = (now - timestamp);
					if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; stale, failed or cancelled
						// loads return null with the status set to say why.
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Returns the current PlaylistStatus from shared preferences.
	 * 
	 * If the shared preferences are not available, or the status isn't stored in them, an UNKNOWN
	 * state is returned.
	 * 
	 * @param context
	 *            Context whose shared preferences will be examined.
	 * @return PlaylistStatus indicating the latest state of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lorvedex.maherzain.Audio526200.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// valueOf throws if the stored name is not a constant of PlaylistStatus, for example
			// after a constant is renamed.
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * Returns the prefix used to identify the actions and broadcasts used by the PlaylistManager
	 * 
	 * @return String prefix for the PlaylistManager
	 */
	public static String getPrefix()
	{
		return prefix;
	}

	/**
	 * Sets the playlist that has been loaded by the PlaylistManager.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/*
	 * Saves a Playlist to the specified filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

            // Replaces any loader from an earlier load, so a cancel or onDestroy after this point
            // acts on the save.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				// The success path returns here, so the error status and broadcast below are
				// reached only on bad input or an IOException.
				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// A null or empty filename also ends up here, with SAVING never set.
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		// Add the status to shared preferences so it will be available for others who need to know
		// its value
		SharedPreferences prefs = getSharedPreferences(
				"com.lorvedex.maherzain.Audio526200.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored by name so getStatus can read it from any context; commit() writes
				// synchronously before the caller goes on.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status most recently set, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist that this class has loaded.
	 * 
	 * @return Playlist instance of the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a boolean indicating whether expansion is in progress.
	 * 
	 * @param context
	 *            Context to use when examining status
	 * @return boolean indicating whether the PlaylistManager is expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a boolean indicating whether loading or expansion is in progress.
	 * 
	 * @param context
	 *            Context to use when examining status
	 * @return boolean indicating whether the PlaylistManager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns a boolean indicating whether saving or expansion is in progress.
	 * 
	 * @param context
	 *            Context to use when examining status
	 * @return boolean indicating whether the PlaylistManager is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Loads are cancelled here, but a save in progress is left to finish so the file is not
		// cut short.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename check, so an empty filename still goes LOADING then
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The expander is also checked because it is a field that may still hold a
					// cancelled expander from an earlier request.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Updated before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;

						intent1.putExtra(EXTRA_FILENAME, filename);
						intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(intent1);
					}
				}
				else
				{
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					intent1.putExtra(EXTRA_STATUS, status.name());
					intent1.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(intent1);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				Playlist result = null;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) passes this check; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null)
							{
								// A missing res-id extra defaults to 0, and getStringArray throws
								// Resources.NotFoundException for it, which this method does not
								// catch.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.category = playlist.category;

								result = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// Checked after expand() because a cancel from onStartCommand can arrive while
					// expansion runs on this worker thread.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService, currentPlaylist and the broadcast all get the
						// expanded result.
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;

							intent1.putExtra(EXTRA_PLAYLIST_ID, result.id);

							broadcastManager.sendBroadcast(intent1);
						}

						// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVING or SAVED.
						if (saveAfterExpanding)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Handled here rather than in onHandleIntent because IntentService runs intents one at a
		// time, so a queued cancel would only run after the work it should stop.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// Stopping triggers onDestroy, which also cancels any loader or expander that is still
			// active.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
