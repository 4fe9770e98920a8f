/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, sends play, pause, stop,
 * previous and next commands to AudioService as start intents, and mirrors the player's state
 * through a bound connection and local broadcasts. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by Audio526203_PlaylistManager, whose broadcasts
 * swap in the new list and reconcile it with the list the service holds. A second bound
 * AudioCacheService feeds CacheSyncTask, which brings each track's cache record in line with files
 * on disk and with what is playing. Per-track context menus set a track as a system sound after
 * permission checks, share it, show its metadata in a dialog, or manage its download, and both
 * bindings and the three receivers live from onStart to onStop.
 */
package com.lorvedex.maherzain;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio526203 extends AndromoActivity
    implements View.OnClickListener,
               TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener
{
	/**
	 * Returned as the analytics activity type and lowercased by getEventName, so "Audio" gives
	 * "audio_event".
	 */
	private static final String eventPrefix = "Audio";

	private static boolean defaultEnabled = true;
	
    /**
     * Last swatch color from onToolbarSwatchReady, painted onto the music controls bar; it stays
     * unset until a swatch other than -1 arrives.
     */
    private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. refreshPlayerUi and the broadcast receiver compare it
	 * with the "no track" string to decide whether a service title may overwrite it, and it
	 * survives rotation through the "StatusText" key.
	 */
	private String statusText;
	/**
	 * Track whose details dialog 3 is fetching. It is saved as a parcelable so a recreated
	 * activity restarts the fetch, and it is cleared once the info dialog opens or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; kept so cancelling the progress dialog or destroying the activity
	 * can cancel it with interruption.
	 */
	TrackInfoTask metadataLoader;
	/**
	 * Static, so every instance of this screen shares one helper for the parent reachability
	 * check.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    /**
     * Service obtained from the binder in playerConnection; null until the first connection and
     * reset only in onDestroy, so most commands check it before building an intent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheServiceBinding pendingLoad;
    private boolean cacheServiceBound;
    /**
     * Cache service from cacheConnection; when it is null, download, delete and cancel requests
     * fall back to start intents or are dropped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field so the next start registers a fresh one.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation started on every cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set when the framework asks to retain state across a configuration change and reset in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Activity's own list. It may be replaced by the service's instance when both hold the same
	 * tracks, or by the playlist manager's list after a load or expand.
	 */
	private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	
	/**
	 * -1 means not yet known; onCreate fills it from AppInfo and the share fallback text passes it
	 * on.
	 */
	int accentColor = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * permission dialogs and the write-settings screen; -1 in both means nothing is pending, and
	 * every path that finishes or abandons the request resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 shows. The trackInfo strings below hold its contents; they are filled by
	 * showTrackInfo or TrackInfoLoadedCallback, applied in onPrepareDialog and saved for
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Refresh action in the options menu; null until onCreateOptionsMenu runs or when the refresh
	 * action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True when an animation was requested before refreshItem existed, so onCreateOptionsMenu can
	 * start it later; also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh action; it is set only when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the playlist manager (load, expand, save) rather than
	 * being built directly from resources in onCreate.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When true, the first track is played once both the service and a playlist are present, and
	 * the flag is cleared after that single use.
	 */
	private boolean playFirstOnLoad;

	/**
	 * Reloaded from PodcastPreferences in each onStart; DOWNLOAD_FIRST adds the download entries
	 * to the track menu for remote items.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused Toast, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tints for enabled and dimmed controls; applyThemeColors overwrites both from the toolbar
	 * theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind request in
	 * flight so onStart does not issue a second one, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * Views cached lazily by the setters below; titleView and progressBar are dropped in onStop
     * and looked up again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView titleView;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Toggled on each blinker tick to flip the current-time label while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread where dialogs
	 * may be shown and removed.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * consumed once by onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Builds share text as "title (artist, album, year)", leaving out empty parts and the
	 * parentheses when all three are empty, then appends the URI when the item shows it. For
	 * example title "Song", artist "Band", empty album, year "Y" gives "Song (Band, Y)". With no
	 * title the URI alone is used.
	 */
	private String describeTrack(AudioItem item)
	{
		String info = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
			
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveYear)
					{
						title += year;
					}
					
					title += ")";
				}
				
				if (item.showsUri())
				{
					if (title.length() > 0)
						title = title + " ";
					title += item.uri;
				}
				
				info = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				info = item.uri;
			}
		}
		
		// info stays "" when the item is null or has neither a title nor a URI; the format string
		// is applied either way.
		return getString(R.string.listening_to, info);
	}
	
	/**
	 * Stores the request in the pending fields first, because the rationale dialog and
	 * onRequestPermissionsResult run later and read them from there. When storage writing is
	 * already granted, the sound is set right away.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (check != PackageManager.PERMISSION_GRANTED)
		{
			// The framework reports true after an earlier refusal; the explanation is shown first,
			// and the request is made only if the user confirms.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field rather than the parameter, since the
									// listener runs after this method has returned.
									ActivityCompat.requestPermissions(Audio526203.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			
			// No rationale needed, so the system prompt appears directly; the outcome arrives in
			// onRequestPermissionsResult with this same code.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
	
		// Codes outside 1 to 3 fall through without setting anything, but still clear the pending
		// state below.
		switch (requestCode)
		{
			case 1: // ringtone
				setPlaylistItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notification
				setPlaylistItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarm
				setPlaylistItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist if it is no older than
	 * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.lorvedex.maherzain.Audio526203.PlaylistManager.action.LOAD", null, this, Audio526203_PlaylistManager.class);
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526203_playlist.json");
		intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields from a live stream's metadata and opens dialog 2. The loader and
	 * pending item are cleared at once so a state save no longer restarts the fetch; the dialog
	 * work itself is posted to uiHandler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		metadataLoader = null;
		pendingItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
				{
					public void run()
					{
						// Closes the "getting track info" progress dialog before the info dialog
						// appears.
						removeDialog(3);
						
						String metaInfo = "";
						// StreamInfo.none() is compared by identity and marks a fetch that
						// returned no metadata.
						if (info != null && info != StreamInfo.none())
						{
							String lineEnd = System.getProperty("line.separator");
							// When the stream reports a current title, it goes under the item
							// title after a blank line; title "Radio" and stream title "News" give
							// "Radio", an empty line, then "News".
							trackInfoTitle = (info.getStreamTitle().length() > 0 ? item.title + lineEnd + lineEnd + info.getStreamTitle() : item.title);

							// Five lines: online or offline status, current and total listeners,
							// peak, maximum, and bitrate, each from its own string resource.
							metaInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
										lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) +
										lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners) +
										lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners) +
										lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
						}
						else 
						{
							trackInfoTitle = item.title;
						}
                        
						trackInfoShoutcast = metaInfo;
						// Live stream metadata has no artist, album or year, so these are blanked
						// and onPrepareDialog hides those rows.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
												
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
                        showDialog(2);
                        
                        isNewHtml(item.uri);
					}
				});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL, and any other mode,
	 * resets the shuffle drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
            int color = activeColor;
            switch (mode)
			{
				case SHUFFLE:
					color = activeColor;
					break;
				case SEQUENTIAL:
				default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, redraws the icon and
	 * stores the enum name under "PLAYLIST_MODE", where getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		// The service may hold the activity's instance or a separate list, so its mode is set as
		// well.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				// isSameOrder decides whether shuffling the activity's list already covers the
				// service's list.
				if (playlist == null || !servicePlaylist.isSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffle);

    	// commit writes synchronously, so a following getShuffleMode call already sees the new
    	// value.
    	SharedPreferences sp = getPlayerPreferences();
		if (sp != null)
    	{
    		SharedPreferences.Editor spe = sp.edit();
    		if (spe != null)
    		{
        		spe.putString("PLAYLIST_MODE", shuffle.name());
        		spe.commit();
    		}
    	}
    		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color = activeColor;
			switch (mode)
			{
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Updates the service through its setter and the playlist's field, redraws the icon and
	 * persists the enum name under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
			
		updateRepeatIcon(mode);
		
    	SharedPreferences sp = getPlayerPreferences();
		if (sp != null)
    	{
    		SharedPreferences.Editor spe = sp.edit();
    		if (spe != null)
    		{
        		spe.putString("REPEAT_MODE", mode.name());
        		spe.commit();
    		}
    	}
    		
		if (message != null && message.length() > 0)
			showToast(message);
		
	}

    /**
     * Both buttons share one listener that tells them apart by the which argument; a back press or
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
    	new AlertDialog.Builder(this)
            	.setMessage(message)
            	.setPositiveButton(android.R.string.ok, listener)
            	.setNegativeButton(android.R.string.cancel, listener)
            	.setOnCancelListener(cancelListener)
    			.create().show();
    }

	/**
	 * Shows exactly one of Play and Pause. A playing flag counts only when the service is playing
	 * this activity's list, so playback started from another list leaves Play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = (playing && isPlayingCurrentPlaylist());
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the URI is non-null and differs from the last URI whose metadata fetch returned
	 * nothing. Only that one most recent failure is remembered.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * volatile because the metadata callback may write it off the main thread while the UI thread
	 * reads it.
	 */
	volatile String lastBadHtml;
	
    /**
     * Background pass that brings the cache service's record for each track in line with files on
     * disk and with what the player is doing. It returns a Boolean telling onPostExecute whether
     * any record changed and the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	/**
    	 * Must be set before execute; all state is read through this reference to the activity.
    	 */
    	Audio526203 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			
    		if (activity.playlist != null && activity.audioCacheService != null)
    		{
    			boolean allowCaching = NetworkState.isCacheEnabled();
    			boolean allowDownloads = NetworkState.isDownloadEnabled();
    			boolean syncService = (activity.audioService != null);
       			boolean serviceHasSame = (syncService && activity.playlist.isSameAs(activity.audioService.getPlaylist()));
    			// The service's current item counts only when it plays a list with the same
    			// tracks; otherwise the empty item is compared, so no track is treated as current.
    			AudioItem current = (serviceHasSame ? activity.audioService.getCurrentItem() : AudioItem.empty());

				final int count = activity.playlist.size();
        		for (int i = 0; i < count; i++)
        		{
        			// onStop cancels the task, and the loop stops at the next track with whatever
        			// it has changed so far.
        			if (isCancelled())
        				return new Boolean(changed);
        			
        			AudioItem item = activity.playlist.getItem(i);
        			if (item == null)
        				continue;
        			
        			String uri = item.uri;

        			// Decided once per track and reused for the stopped-state check and the status
        			// update below.
        			boolean isCurrentItem = item.isSame(current);
        			
					// Flush cached items that are not still 'cached' no matter what
					// the status says.
        			if (activity.audioCacheService.contains(uri))
        			{
        				CacheItem cachedItem = activity.audioCacheService.getItem(uri);
        				// contains was checked above, so getItem is expected to return a record
        				// for this URI.
        				if (cachedItem.downloaded)
        				{
        					// Unpin items whose cache file is gone
        					boolean cached = allowCaching && activity.audioCacheService != null && cachedItem.path != null && cachedItem.path.length() > 0 && new File(cachedItem.path).exists();
        					if (!cached)
        					{
        						activity.audioCacheService.setItemFlag(uri, false);
        						changed = true;
        					}
        				}
        				else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
        				{
	        				// Item was marked as downloaded - see if it still is.
	        				boolean downloaded = allowCaching && activity.audioCacheService != null && cachedItem.path != null && cachedItem.path.length() > 0 && new File(cachedItem.path).exists();

	        				// A record marked DOWNLOADED whose file exists is flagged as
	        				// downloaded; otherwise it drops back to READY so it can be fetched
	        				// again.
	        				if (downloaded)
	        					activity.audioCacheService.setItemFlag(uri, true);
	        				else
	        					activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
	        				
	        				changed = true;
        				}
				        
        				// Download and playback states are reconciled only when a player service
        				// is bound.
        				if (syncService)
        				{
	        				// Start queued downloads and stop items that are no longer playing
	        				CacheItem.CacheState cachedState = cachedItem.state;
	        				// Queued items start downloading only when downloads are allowed and
	        				// the track is playable and not a live source.
	        				if (allowDownloads && cachedState == CacheItem.CacheState.QUEUED)
	        				{
	        					if (item.isPlayable() && !item.source.isLive())
	        						activity.audioCacheService.startDownload(item.uri);
	        				}
	        				else if ((cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING))
	        				{
	        					// A record still marked PLAYING or STREAMING for track 2 while the
	        					// service plays track 5 of the same list, or plays another list,
	        					// is set to STOPPED.
	        					if (!serviceHasSame || !isCurrentItem)
	        					{
		        					activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
		        					changed = true;
	        					}
	        				}
        				}
        			}
        			
        			// The current track's status follows the service: STREAMING or PLAYING while
        			// playing, PAUSED while paused. Other states leave it unchanged.
        			if (serviceHasSame && isCurrentItem)
        			{
        				if (activity.audioService.isPlaying())
        				{
        					if (activity.audioService.isStreaming())
        						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
        					else
        						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
        					changed = true;
        				}
        				else if (activity.audioService.isPaused())
        				{
        					activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        					changed = true;
        				}
        			}
        		}
    		}
    		else if (activity.playlist != null)
    		{
    			AudioCacheService service = activity.audioCacheService;
    		}
    		
    		return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Runs on the main thread; the adapter is redrawn only when the pass finished and reported
		 * a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean b = (Boolean)result;
			if (!isCancelled() && b && activity.recyclerView != null)
			{
	     		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        	if (adapter != null)
	        		adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * On Android 6.0 and later, changing system sounds needs a permission the user grants in the
	 * system settings screen. This opens that screen for the package with request code 50, and
	 * onActivityResult resumes the pending request on return.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Any button other than OK abandons the request and resets the pending
							// fields.
							Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settings.setData(Uri.parse("package:com.lorvedex.maherzain"));
							startActivityForResult(settings, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Ignores null or empty messages; otherwise it reuses the cached Toast so rapid taps do not
	 * stack messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was given; the toolbar theme's text color is used when that theme
	 * attribute exists, and otherwise activeColor keeps its previous value. The inactive color is
	 * then derived from the same theme, and every player control is tinted.
	 */
	private void applyThemeColors(int defaultColor)
	{
		if (defaultColor == -1)
		{
			// If no default was provided, try to fetch one from the theme if possible
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				// Get the color from the toolbar's style
				Resources.Theme style = ThemeUtils.obtainTheme(this, resId);
				activeColor = defaultColor = ThemeUtils.getTextColor(style);
			}
		}
		else
			activeColor = defaultColor;

		// Initially both colors are the same - but the adjustment
		// below may alter this
		inactiveColor = activeColor;
		
		// Starts from activeColor so the dimmed color stays equal to it when the theme attribute
		// is missing.
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			// Derive the inactive color from the toolbar's style
			Resources.Theme style = ThemeUtils.obtainTheme(this, resId);
			inactiveColor = ThemeUtils.getInactiveColor(style, activeColor);
		}
		
        // Play, pause, previous, next, the title and both time labels use the active color;
        // shuffle and repeat start dimmed until their update methods re-tint them by mode.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        	image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        	image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
		TextView view = (TextView)findViewById(R.id.track_title);
		if (view != null)
			view.setTextColor(activeColor);
        view = (TextView)findViewById(R.id.time_current);
        if (view != null)
        	view.setTextColor(activeColor);

        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        	image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        	image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        	image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        	image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        view = (TextView)findViewById(R.id.time_total);
        if (view != null)
        	view.setTextColor(activeColor);
	}

	/**
	 * Checks external storage, the playlist, the index, live sources and, for ringtones, a phone
	 * radio, showing a long toast for the first failed check. The work itself is done by
	 * SetRingtoneService, started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setPlaylistItemAsSound(int trackIndex, int toSound)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null)
				{
					// A live stream has no file to copy, so it cannot become a system sound.
					if (item.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(toSound)), Toast.LENGTH_LONG).show();
					else if (!hasPhoneService() && toSound == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
				    	Intent intent = new Intent(this, SetRingtoneService.class);
				    	intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    	intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", toSound);
				    	startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

    	}
    	else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toSound)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Marks the track as current, hands the whole playlist to the service and asks it to play that
	 * index. With no service yet, only the current index changes. recyclerView must already exist,
	 * since its adapter supplies the item.
	 */
	private void playTrack(int track)
	{
		if (playlist != null)
			playlist.setCurrentIndex(track);

    	// The item is taken from the adapter rather than the playlist; a null item or service
    	// skips the play request.
    	TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    	AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(track) : null);
    	if (item != null && audioService != null)
    	{
	    	// startIndex 0 and auto-play off make the service start at the TRACK_INDEX extra
	    	// rather than a saved position.
	    	audioService.setPlaylist(playlist);
	    	audioService.startIndex = 0;
	    	audioService.setAutoPlay(false);

	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", track);
	    	startService(intent);

	    	// Dropped so the next setTrackTitle looks the view up again.
	    	titleView = null;

	    	// When not yet bound, binding with the same intent delivers onServiceConnected, which
	    	// refreshes the UI; when bound, the refresh happens here.
	    	if (!serviceBound)
	    	{
	    		serviceBinding = true;
	    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else
	    	{
	    		refreshPlayerUi();
	    	}
    	}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

    /**
     * Lowercases the prefix and adds "_event", giving "audio_event".
     */
    private static String getEventName()
    {
    	return eventPrefix.toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name. Every call in this file passes one of the
     * three types handled; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
		int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
        return getString(nameId);
    }
    
    /**
     * Records the text in statusText even when the view cannot be found, so the saved state and
     * later comparisons still see it.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
    	if (titleView == null)
    		titleView = (TextView)findViewById(R.id.track_title);
    	if (titleView != null)
    		titleView.setText(title);
    }

    /**
     * On connection it takes the service from the binder, refreshes the player, restarts blinking
     * if this list is paused, and reconciles the two playlists. It then plays a requested track
     * and finally redraws the shuffle and repeat icons from the stored preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
		{
			public final void onServiceConnected(ComponentName className, IBinder boundService)
			{
				// The binder holds a reference to the service; get may return null, which the
				// checks below allow for.
				audioService = (AudioService)((ServiceBinder)boundService).serviceReference.get();
				serviceBound = true;
				
		        refreshPlayerUi();
		        
				if (audioService != null && isPlayingCurrentPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			        {
						if (blinker != null)
		        			blinker.start();
			        }
				}

				// See if the service knows of a different playlist - if it does, try to match things up
		        if (playlist != null && audioService != null)
		        {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no tracks simply receives this activity's list without
					// starting playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(servicePlaylist))
					{
						// When both lists hold the same tracks, the activity adopts the service's
						// instance so the current index and playback state are shared, and the
						// adapter is pointed at it.
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						// We adopted the service playlist, so make sure the recycler view has it...
				    	TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			        	if (adapter != null)
			        		adapter.setPlaylist(servicePlaylist);
					}

			        // An explicit track from the launch intent wins over playFirstOnLoad, and both
			        // are cleared so reconnecting does not play again.
			        if (autoPlayTrack >= 0)
			        {
			        	playTrack(autoPlayTrack);
			        	autoPlayTrack = -1;
			        	playFirstOnLoad = false;
			        }
			        else if (playFirstOnLoad)
			        {
		        		playTrack(0);
			        	playFirstOnLoad = false;
			        }
		        }
		        
		        updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			public final void onServiceDisconnected(ComponentName className)
			{
				serviceBound = false;
			}
		};

    /**
     * On connection the cache service is pointed at its data file, merges this screen's own cache
     * file into it, and starts a fresh CacheSyncTask for the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
		{
			public final void onServiceConnected(ComponentName className, IBinder boundService)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)boundService).serviceReference.get();
				cacheServiceBound = true;
				audioCacheService.setCacheFile("audio_cache.dat");
				audioCacheService.mergeCache("Audio526203_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio526203.this;
				cacheSyncTask.execute();
		    }

			// Also drops any pending load, since it belonged to the lost connection.
			public final void onServiceDisconnected(ComponentName className)
			{
				cacheServiceBound = false;
				pendingLoad = null;
			}
		};

    /**
     * Flips the current-time label between visible and invisible on each tick; paused states start
     * it and stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
		{
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});


	/**
	 * Negative positions, such as the RecyclerView's NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
			return;
		
	    playTrack(position);
	    
	    getEventName();
	    getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the long-press menu for one track. The group id selects the action and the item id
	 * carries the track index, and onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist == null || !playlist.isValidIndex(itemIndex))
			return;
		
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
	
			// Track info is offered only when the item itself could be read.
			menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry is hidden on devices that report no phone radio.
		if (ringtoneEnabled && hasPhoneService())
			menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
		// Remote tracks can be downloaded into the cache when the player type asks for it.
		if (item != null && playerType == PlayerType.DOWNLOAD_FIRST && item.source == AudioItem.Source.REMOTE)
		{
			menu.add(11, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(13, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}
	
    /**
     * Shows the current playlist, restores the scroll position saved by savePlaybackState, and
     * then consumes any pending auto-play request. That last step runs only when the service is
     * already connected; otherwise onServiceConnected handles it.
     */
    private void refreshPlaylistView()
    {
    	if (recyclerView == null)
    		return;
    	
 		// Make sure the recycler view is showing the currently loaded playlist
 		if (recyclerView.getAdapter() == null)
 		{
 			// The first call creates the adapter with this activity as click and menu listener;
 			// later calls only swap its playlist.
 			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526203));
 		}
    	else
    	{
    		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setPlaylist(playlist);
    	}
    	
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {      
	        if (autoPlayTrack >= 0)
	        {
	        	boolean sameList = playlist.isSameAs(audioService.getPlaylist());
	        	// The track is replayed only when the service is buffering, or paused on a
	        	// different list. In every other case the request is simply discarded.
	        	if (audioService.isBuffering() || (audioService.isPaused() && !sameList))
	        	{
	    	    	// If the service was preparing or paused, just re-select the
	    	    	// same track to force the list to update...
	        		playTrack(autoPlayTrack);
	        	}
	        
	        	autoPlayTrack = -1;
	        	playFirstOnLoad = false;
	        }
	        else if (playFirstOnLoad)
	        {
	        	boolean sameList = playlist.isSameAs(audioService.getPlaylist());
	        	if (audioService.isBuffering() || (audioService.isPaused() && !sameList))
		        	playTrack(0);
	
	        	playFirstOnLoad = false;        	
	        }
	    }
    }

    /**
     * Named preferences file for shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
    	return getSharedPreferences("com.lorvedex.maherzain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when nothing was saved; valueOf rejects a
     * stored name that matches no constant. The playlist and service are consulted only when the
     * preferences could not be opened.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode mode = null;
    	SharedPreferences sp = getPlayerPreferences();
    	if (sp != null)
    	{
    		String modeKey = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
    		mode = Playlist.RepeatMode.valueOf(modeKey);
    	}
    	if (mode == null)
    	{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
    	}
    	
    	return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode mode = null;
    	SharedPreferences sp = getPlayerPreferences();
    	if (sp != null)
    	{
    		String modeKey = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
    		mode = Playlist.ShuffleMode.valueOf(modeKey);
    	}
    	if (mode == null)
    	{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	
    	return mode;
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, all in this activity's own preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
	    	int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (topIndex == -1)
	    	    topIndex = 0;
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null)
	    	{
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null)
	    		{
		    		editor.putInt("listIndex", topIndex);
		    		
		    		if (playlist != null)
		    		{
		    			editor.putString("playerState", playlist.playbackState.name());
		    			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
		    		
		    		editor.commit();
		    	}
    		}
        }    	
    }
    
	/**
	 * isSameAs compares playlists rather than instances, so a separate list with the same tracks
	 * still counts as the one being played.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Before Android 6.0 no runtime grant is needed to change system settings.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		
		return true;
	}
	
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone, so the ringtone option is hidden
		// only on devices that report PHONE_TYPE_NONE.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Expands the refresh action when the menu exists; otherwise it records the request so
	 * onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation()
	{
		refreshAnimating = (refreshItem == null);
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * Always clears the deferred request, even when no menu item exists yet.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating = false;
	}

    /**
     * Redraws the seek bar, times, title and buttons from the service. With no service, or when
     * another list is playing, it shows an idle "0:00" player; otherwise it shows live values and
     * installs the seek listener.
     */
    private void refreshPlayerUi()
    {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar == null)
        	return;
	        
        // The list is also redrawn in the idle case so row highlights clear.
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
        	// Service is inactive or not playing current audio, so no control...
        	progressBar.setEnabled(false);
        	progressBar.setProgress(0);
        	updatePlayPauseButtons(false);
        	setCurrentTimeText("0:00");
        	setTotalTimeText("0:00");
        	setTrackTitle(getString(R.string.no_track));
        	stopBlinking();
        	
        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.notifyDataSetChanged();
        }
        else
        {
        	progressBar.setEnabled(true);
        	if (audioService.hasTrack())
            {
                progressBar.setMax(audioService.getDuration());
                // The service title replaces the shown text only when nothing or "no track" is
                // shown, so an error message set earlier stays visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                	setTrackTitle(audioService.getTrackTitle());
                
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet, and the bar and label show
                // zero.
                if (position != -1)
                {
                    progressBar.setProgress(position);
    				setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                	progressBar.setProgress(0);
                	setCurrentTimeText("0:00");
                }

    			int total = audioService.getDuration();
    			setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

            	// Starts the one-second progress updates only while audio is actually playing.
            	if (audioService.isPlaying())
            		progressBar.postDelayed(progressTicker, 1000);
            }
        	else
        		progressBar.setProgress(0);
        	
            // Seeks only while this list is playing, but the time label follows the user's drag
            // either way.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
            	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            	{
            		if (fromUser && audioService != null)
            		{
            			if (isPlayingCurrentPlaylist())
            				audioService.seekTo(progress);
        				setCurrentTimeText(TimeFormatter.format(progress));
            		}
            	}
            	
            	public void onStartTrackingTouch(SeekBar seekBar)
        	    {
        	    	
        	    }

            	public void onStopTrackingTouch(SeekBar seekBar)
            	{
            		
            	}
            });
            
           	updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	/**
	 * Updates the seek bar and current time from the service, then reposts itself one second later
	 * for as long as the service reports playing, so the updates stop on their own after pause or
	 * stop.
	 */
	private Runnable progressTicker = new Runnable()
		{
			public void run()
			{
				if (audioService != null)
				{
					if (progressBar != null)
					{
						int position = audioService.getPosition();
						if (position != -1)
						{
							progressBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							progressBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
											
						if (audioService.isPlaying())
							progressBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		};

    /**
     * The save intent carries only the file name; the list itself is handed to the manager through
     * its static current playlist, which must be set before the service starts.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.lorvedex.maherzain.Audio526203.PlaylistManager.action.SAVE", null, this, Audio526203_PlaylistManager.class);
    	intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526203_playlist.json");
    	Audio526203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings a newly loaded playlist in line with the playlist the service is playing
    private void syncServicePlaylist(Playlist list)
    {
    	// Brings a freshly loaded list in line with the service. If the service holds a different
    	// instance with the same tracks, the new list takes over the service's current track and
    	// playback state, and then the service receives the new list. A service list with
    	// different tracks leaves everything unchanged.
    	if (audioService != null && list != null)
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null)
    		{
    			Playlist.verifyState();
    			// Compares with the field, which both callers set to list just before calling.
    			if (!servicePlaylist.isSameInstance(playlist))
    			{
    				if (!servicePlaylist.isSameAs(list))
    					return;
    				
    				int index = servicePlaylist.getCurrentIndex();
    				// The service's own index is kept only when it still points at the item the
    				// service is playing; otherwise that item is searched for in the new list.
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
    				{
    					AudioItem serviceItem = audioService.getCurrentItem();
    					if (serviceItem != null)
    					{
    						// Lookup by item first, then by URI. For example, a service playing an
    						// item whose URI appears at row 4 of the new list makes 4 current; if
    						// neither lookup finds it, index stays -1.
    						index = list.indexOf(serviceItem);
    						if (index == -1)
    							index = list.indexOf(serviceItem.uri);
    					}
    					else
    						index = -1;
    				}
    				
    				// An index of -1 or out of range leaves the new list's current track as it is.
    				if (list.isValidIndex(index))
    					list.setCurrentIndex(index);
    			}
    			list.playbackState = audioService.getPlaybackState();
    		}
    		
    		// Also runs when the service had no list, handing it this one with start index 0.
    		audioService.setPlaylist(list);
    		audioService.startIndex = 0;
    	}
    }

    /**
     * Does nothing until the current-time view has been looked up.
     */
    private void stopBlinking()
    {
    	if (blinker != null && currentTimeView != null)
    	{
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE); // make sure to make it visible
    	}
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant was given, the pending
     * sound request continues, which may in turn ask for storage permission; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
    	            setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
            	pendingRequestCode = -1;
            	pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons by view id. Play hands the current list to the service, Pause
	 * and Stop send their actions, and Previous and Next either command the service or only move
	 * the local selection.
	 */
	@Override
    public void onClick(View v)
    {
    	if (v == null)
    		return;
    	
    	int id = v.getId();
        if (id == R.id.play) // Play
        {
        	if (audioService != null)
        	{
        		// Play always hands this activity's list to the service and starts at its current
        		// index, or 0 with no playlist, even if another list was playing.
        		audioService.setPlaylist(playlist);
        		audioService.startIndex = 0;
	        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	        	intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
			    startService(intent);
			    
			    getEventName();
			    getActivityTitleForAnalytics();
        	}
        }
        else if (id == R.id.pause) // Pause
        {
        	if (audioService != null)
        	{
	        	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    startService(intent);
        	}
        }
        else if (id == R.id.stop) // Stop
        {
            if (audioService != null)
            {
    		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
            }
        }
        else if (id == R.id.prev) // Previous
        {
        	// Previous and Next go through the service only when it plays this list; otherwise
        	// they move the highlighted track locally without starting playback.
        	if (isPlayingCurrentPlaylist())
        	{
    		    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	            startService(intent);
        	}
            else
    		{
		    	if (playlist != null)
		    	{
		    		playlist.previous();
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null)
                		adapter.notifyDataSetChanged();
		    	}
		    	else
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        }
        else if (id == R.id.next) // Next
        {
        	if (isPlayingCurrentPlaylist())
        	{
    		    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            startService(intent);
        	}
            else
    		{
		    	if (playlist != null)
		    	{
	                playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null)
                		adapter.notifyDataSetChanged();
		    	}
		    	else
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        }
        else if (id == R.id.indicator_shuffle) // Shuffle
        {
        	// A toggle between the two shuffle modes, showing a toast for the new state.
        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	else
           		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) // Repeat
        {
        	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
        	// for each step.
        	Playlist.RepeatMode mode = getRepeatMode();
        	switch (mode)
        	{
        		case OFF:
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        			break;
        		case ONE_TRACK:
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            		break;
        		case ALL_TRACKS:
           			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
           			break;
        	}
        }
    }

	/**
	 * Handles the track menu built in onCreateTrackMenu: the item id is the track index and the
	 * group id the action. NO_POSITION and unknown groups go to the superclass, and every handled
	 * group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
			case 1: // ringtone
				if (!ringtoneEnabled)
					break;
				// Each sound type passes two gates in order: the write-settings grant (request
				// code 50), then storage permission, before setPlaylistItemAsSound runs.
				if (canWriteSettings())
					setSoundWithPermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
				break;
			case 2: // notification sound
				if (!notificationEnabled)
					break;
				if (canWriteSettings())
					setSoundWithPermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
				break;
			case 3: // alarm sound
				if (!alarmEnabled)
					break;
				if (canWriteSettings())
					setSoundWithPermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
				break;
			case 4: // share
			{
				if (!shareEnabled)
					break;
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						String shareString = describeTrack(selectedItem);
						// Falls back to "listening to" plus the app title when the track text is
						// empty.
						if (shareString.length() == 0)
							shareString = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
				break;
			}
			// Fetching can take a while, so the item is parked in pendingItem and dialog 3 is
			// shown; onPrepareDialog for that dialog starts the fetch.
			case 6: // track info
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						selectedItem.source.isLive();
						
						pendingItem = selectedItem;
						showDialog(3); // get info first since we can't block here too long
					}
				}
				break;
			// Download and play: builds a play intent for this track and wraps it in a
			// PendingIntent that the cache service fires once the download completes.
			case 11:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive())
					{
						// Fresh request codes from IdGenerator keep these PendingIntents distinct,
						// since the system treats PendingIntents with equal intents and request
						// codes as the same one.
						final int nowPlayingNotificationId = IdGenerator.next();
						final Playlist notificationAudioPlaylist = playlist;
						final String notificationText = selectedItem.title;
				    	final Intent audioIntent = new Intent("com.lorvedex.maherzain.audio.action.PLAY", null, Audio526203.this, AudioService.class);
					    audioIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", position);
					    audioIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
						if (notificationAudioPlaylist != null)
							audioIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID", notificationAudioPlaylist.ownerName);
			    	    audioIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX", Audio526203_PlaylistManager.getActionPrefix());
					    if (notificationText != null && !notificationText.isEmpty())
						    audioIntent.putExtra("com.lorvedex.maherzain.extra.TITLE", notificationText);
			    	    // The service also gets a PendingIntent that reloads the saved playlist
			    	    // file, along with the manager's action prefix and the playlist owner
			    	    // name.
			    	    Intent restoreIntent = Audio526203_PlaylistManager.createLoadIntent(Audio526203.this, "Audio526203_playlist.json");
			    	    audioIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), restoreIntent, 0));
					    
			    	    PendingIntent action = PendingIntent.getService(Audio526203.this, nowPlayingNotificationId, audioIntent, 0);
			    	    if (action == null)
			    	    {
				    	   	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				    	   	return true;
			    	    }
			    	    
		        		// Goes through the bound cache service when available, otherwise starts it
		        		// with a DOWNLOAD intent carrying the same auto-play PendingIntent.
		        		if (audioCacheService != null)
		        			audioCacheService.download(selectedItem.uri, false, true, action);
		        		else
		        		{
	            			Intent startIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        			startIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", selectedItem.uri);
		        			startIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
		        			startIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT", action);
		        			startService(startIntent);
		        		}
		        		
		        		getEventName();
		        		getActivityTitleForAnalytics();
					}
				}
				break;
				
			// Download only: same checks as above, but nothing plays when it finishes.
			case 12:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive())
					{
		        		if (audioCacheService != null)
		        			audioCacheService.startDownload(selectedItem.uri);
		        		else
		        		{
	            			Intent downloadIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        			downloadIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", selectedItem.uri);
		        			downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
		        			startService(downloadIntent);
		        		}
					}
				}
				break;
				
			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
			        	audioCacheService.cancelDownload(selectedItem.uri);
				}
				break;
				
			// Deletes the cached file, through the bound service or a DELETE start intent.
			case 19:
        		if (playlist != null)
        		{
        			AudioItem localItem = playlist.getItem(position);
        			if (localItem != null)
        			{
	            		if (audioCacheService != null)
	            			audioCacheService.deleteCachedFile(localItem.uri);
	            		else
	            		{
	            			Intent deleteIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            			deleteIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", localItem.uri);
	            			startService(deleteIntent);
	            		}
        			}
        		}
        		break;
        		
			// Both groups simply play the track at this position.
			case 14:
			case 15:
        		playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause (16) and stop (17) act only when the service plays this list and the position
			// is its current track.
			case 16:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
		    			audioService.startIndex = 0;
	        			audioService.setAutoPlay(false);
						
	        		    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					    startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
		    			audioService.startIndex = 0;
	        			audioService.setAutoPlay(false);
						
	        		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					    startService(intent);
					}
				}
				break;
				
			// Resets the stored resume position of the track to zero, and also seeks the service
			// to the start when this is the playing track; the list is redrawn when anything was
			// reset.
			case 18:
        		if (playlist != null && audioService != null)
        		{
        			boolean listChanged = false;
        			
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
		    			audioService.startIndex = 0;
	        			audioService.setAutoPlay(false);
						
	        			// If it's the current item, resume needs to be reset
	        		 	audioService.seekTo(0);

	        		 	if (audioCacheService != null)
        			 		audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
	        		 	
	        		 	listChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
						listChanged = true;
					}
					
					// When the list changed but has no adapter, control falls through to the final
					// return true.
					if (listChanged)
					{
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null)
	                	{
	                		adapter.notifyDataSetChanged();
	                		return true;
	                	}
					}
        		}
   				break;
			
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The superclass runs first, so the layout named by setContentView() is expected to be in
    	// place before the views are looked up below.
    	super.onCreate(savedInstanceState);
    	
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio526203_activity_title);

        // The music controls stub is inflated with NO_ID so the inflated layout keeps its own id,
        // which onToolbarSwatchReady looks up by the stub's id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
        	controlsStub.setLayoutResource(R.layout.music_controls);
        	controlsStub.setInflatedId(View.NO_ID);
        	View inflated = controlsStub.inflate();
        	if (inflated == null)
        		controlsStub.setVisibility(View.GONE);
        }
    	
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null)
    		playButton.setOnClickListener(this);
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null)
    		pauseButton.setOnClickListener(this);
    	ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    	if (prevButton != null)
    		prevButton.setOnClickListener(this);
    	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    	if (nextButton != null)
    		nextButton.setOnClickListener(this);
    	ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
    	if (stopButton != null)
    		stopButton.setOnClickListener(this);
    	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null)
    		shuffleButton.setOnClickListener(this);
    	ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    	if (repeatButton != null)
    		repeatButton.setOnClickListener(this);
    	
        // The layout must contain the recycler view; later code uses it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
	    if (accentColor == -1)
	        accentColor = AppInfo.getAccentColor(this);
	    
       	boolean restoredInfoItem = false;
       	
        // Restore the track info and UI state, if any
        if (savedInstanceState != null)
        {
        	// Restoring either a shown info dialog or an in-flight fetch counts as restoring track
        	// info, which changes the playlist load below.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	restoredInfoItem = showingTrackInfo;
        	
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null)
        		restoredInfoItem = true;

        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
    			setTrackTitle(statusText);
        	
        	// Restores a refresh animation that was requested before the menu existed.
        	refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

       	Intent launchIntent = getIntent();
       	if (launchIntent != null)
       	{
           	// -1 when the launch intent carries no track to auto-play.
           	autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
           	launchIntent.getBooleanExtra("fromNotification", false);
        }

       	// Only build the playlist here if the playlist manager isn't
       	// already loading or expanding it
        playFirstOnLoad = false;
    	// While the playlist manager is already loading or expanding, this screen waits for its
    	// broadcast instead of building a list.
    	if (!Audio526203_PlaylistManager.isLoadingOrExpanding(this))
       	{
       		// Expandable playlists go through the manager, while the rest are built right here
       		// from the resource arrays.
       		playlistExpandable = Playlist.isExpandable(this, R.array.Audio526203_track_types, R.array.Audio526203_track_files);
       		if (playlistExpandable)
			{	   
	            // Load the saved playlist, accepting one up to a day old
	            // unless track info is being shown
	        	needRefreshAction = true;
		    	// A saved playlist up to one day old (86,400,000 ms) is accepted, but max age 0 is
		    	// passed when track info is being restored.
		    	loadPlaylist((!showingTrackInfo && !restoredInfoItem) ? 86400000L : 0L);
	        }
        	else
        	{
	       		// Builds the list synchronously from the file, title, description and type arrays,
	       		// using the stored shuffle and repeat modes and this class's name as owner.
	       		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	       		expander.key = "Audio526203/playlist_967063_245788_526203";
	       		Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio526203_track_files,
		   					               R.array.Audio526203_track_titles,
		   					               R.array.Audio526203_track_descriptions,
		   					               R.array.Audio526203_track_types);
	       		resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	       		resourceExpander.shuffleMode = getShuffleMode();
	       		resourceExpander.repeatMode = getRepeatMode();
	       		resourceExpander.ownerName = getClass().getName();
	       		playlist = resourceExpander.build();
	            refreshPlaylistView();
        	}
       	}
    	else
    	{
    		// The playlist manager is busy with the playlist; show the
    		// refresh animation while it is expanding
    		if (savedInstanceState == null)
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio526203_track_types, R.array.Audio526203_track_files);
			// Only an expansion shows the refresh animation; a plain load does not.
			if (Audio526203_PlaylistManager.isExpanding(this))
    			startRefreshAnimation();
    	}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        final Display defaultDisplay = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        
        // No color is known yet, so the toolbar theme is used; onToolbarSwatchReady repeats this
        // with the swatch's text color.
        applyThemeColors(-1);
    }

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate "getting track info" progress;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
	    	    LayoutInflater factory = LayoutInflater.from(this);
	        	// Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
	        	// reads its scroll position.
	        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	        	return new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                	{
		                    public void onClick(DialogInterface dialog, int whichButton)
		                    {
		                    	showingTrackInfo = false;
		                    }
	                	})
	                .setOnCancelListener(new DialogInterface.OnCancelListener()
	                	{
	        				public void onCancel(DialogInterface dialog)
	        				{
	        					showingTrackInfo = false;
	        				}
	                	})
	                .create();
				
			// Cancelling the progress dialog cancels the running fetch and clears the pending
			// item, so a recreated activity does not restart it.
			case 3:
				ProgressDialog infoDialog = new ProgressDialog(this);
            	infoDialog.setMessage(getString(R.string.getting_track_info));
            	infoDialog.setIndeterminate(true);
            	infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            		{
                    	public void onCancel(DialogInterface dialog)
                    	{
               				if (metadataLoader != null)
               				{
               					metadataLoader.cancel(true);
               					metadataLoader = null;
               					pendingItem = null;
    		                	removeDialog(3);
               				}
                    	}
            		});
				return infoDialog;
		}
		
		return super.onCreateDialog(id);
	}

	/**
	 * Keeps the share action always shown when enabled, and keeps the refresh action only for
	 * expandable playlists, starting its animation if one was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// The deferred request from startRefreshAnimation is honoured now that the refresh
			// item exists.
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch so its callback does not open dialogs on a destroyed activity, and drops
	 * the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataLoader != null)
		{
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share, refresh, stop, the repeat choices and "go to current track" set handled and return
	 * true. The shuffle choices change the mode but leave handled false, so the item also reaches
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
	    	case R.id.share:
	    	{
		    	String shareString = "";
		    	// Prefers the service's current title and URI; with no service track it describes
		    	// the playlist's current item.
		    	if (audioService != null && audioService.hasTrack())
		    	{
		    		String trackTitle = audioService.getTrackTitle();
		    		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
		    			shareString = getString(R.string.listening_to, trackTitle);
		    		
		    		AudioItem currentItem = audioService.getCurrentItem();
		    		if (currentItem != null && currentItem.showsUri())
		    		{
		    			if (shareString.length() > 0)
		    				shareString = shareString + " ";
		    			shareString = shareString + currentItem.uri;
		    		}
		    	}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					shareString = describeTrack(playlist.getCurrentItem());
				if (shareString.length() == 0)
					shareString = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				handled = true;
				break;
	    	}

			// Saves the scroll position before expansion replaces the list.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat choices apply only when a playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
				    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
				}
				handled = true;
				break;
		}
		
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		
		return true;
	}

	@Override
    protected void onPause()
    {
		super.onPause();
		// The list position and current track are saved each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
    }
    
    /**
     * For dialog 2, writes the stored track info into the view, hiding each optional section along
     * with its heading and divider when its text is empty. For dialog 3, starts the fetch that
     * will later open dialog 2.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2)
    	{
    		// Nothing is filled when the dialog is not marked as showing.
    		if (showingTrackInfo && trackInfoView != null)
            {
            	TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
            	if (view != null)
            		view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                
            	View heading = trackInfoView.findViewById(R.id.artist_heading);
            	View line = trackInfoView.findViewById(R.id.artist_line);
            	view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            	// Artist, album, year, stream status and description repeat one pattern: a
            	// non-empty value shows the heading, line and text, and an empty value hides all
            	// three.
            	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                	if (view != null)
                	{
                		view.setText(trackInfoArtist);
                		view.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
                	if (view != null)
                		view.setVisibility(View.GONE);
                }
                
            	heading = trackInfoView.findViewById(R.id.album_heading);
            	line = trackInfoView.findViewById(R.id.album_line);
            	view = (TextView)trackInfoView.findViewById(R.id.album_text);
            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                	if (view != null)
                	{
                		view.setText(trackInfoAlbum);
                		view.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
                	if (view != null)
                		view.setVisibility(View.GONE);
                }
                
            	heading = trackInfoView.findViewById(R.id.year_heading);
            	line = trackInfoView.findViewById(R.id.year_line);
            	view = (TextView)trackInfoView.findViewById(R.id.year_text);
            	if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                	if (view != null)
                	{
                		view.setText(trackInfoYear);
                		view.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
                	if (view != null)
                		view.setVisibility(View.GONE);
                }
                
            	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	line = trackInfoView.findViewById(R.id.shoutcast_line);
            	view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                	if (view != null)
                	{
                		view.setText(trackInfoShoutcast);
                		view.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
                	if (view != null)
                		view.setVisibility(View.GONE);
                }
                
            	heading = trackInfoView.findViewById(R.id.description_heading);
            	line = trackInfoView.findViewById(R.id.description_line);
            	view = (TextView)trackInfoView.findViewById(R.id.description_text);
            	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                	if (view != null)
                	{
                		view.setText(trackInfoDescription);
                		view.setVisibility(View.VISIBLE);

                		// Scroll to last place once the view hierarchy is laid out
                		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                		// Posted so the saved offset is applied after layout, when the scroll view
                		// knows its content height.
                		if (scrollView != null)
                			scrollView.post(new Runnable()
                				{
        	                    	public void run()
        	                    	{
        	                    		scrollView.scrollTo(0, trackInfoScrollY);
        	                    	}
                				});
                	}
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
                	if (view != null)
                		view.setVisibility(View.GONE);
                }
            }
    	}
    	else if (id == 3)
    	{
    		// With no pending item (for example after the fetch was cancelled) the progress dialog
    		// is removed again on the next main-thread pass.
    		final AudioItem selectedItem = pendingItem;
    		if (selectedItem != null)
    		{
    			// Live sources use the stream metadata fetch, skipping the network when this URI
    			// is the last one known to return nothing.
    			if (selectedItem.source.isLive())
    			{
					if (isNewHtml(selectedItem.uri)) // if this is not a known-to-be-bad URL
					{
						pendingItem = selectedItem;
						MetadataFetchTask asyncTask = new MetadataFetchTask(
							new MetadataFetchTask.AudioItemListener()
							{
								public void onResult(StreamInfo info)
								{
									if (info == StreamInfo.none())
									{
										// Remember the URL so it isn't fetched again
										lastBadHtml = selectedItem.uri;
									}
									
									showTrackInfo(selectedItem, info);
								}

								public void onFailure(String html, int failType)
								{
									// The empty result before this call has marked the URL.
								}
							});
						// Stored so the progress dialog's cancel and onDestroy can cancel the
						// fetch.
						metadataLoader = asyncTask;
						asyncTask.execute(selectedItem.uri);
					}
					else
						showTrackInfo(selectedItem, StreamInfo.none());
    			}
    			else
    			{
    				pendingItem = selectedItem;
    				ResultProcessor<BookInfo> listener = new TrackInfoLoadedCallback(this, selectedItem);
					// Non-live items read tags either from a bundled asset or from the remote
					// file, and both paths report to TrackInfoLoadedCallback.
					if (selectedItem.isAsset())
					{
						AssetMetadataTask infoTask = new AssetMetadataTask(listener);
						metadataLoader = infoTask;
	
						try
						{
							String path = selectedItem.uri;
							
							// Asset paths are relative to the playlist folder when one is set:
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
	
							AssetFileDescriptor fd = getAssets().openFd(path);
							infoTask.execute(fd);
						}
						catch (IOException e)
						{
							// Show the track info without metadata if the asset can't be opened
							e.printStackTrace();
							// On an open failure the info dialog still opens, just without tag
							// metadata.
							metadataLoader = null;
							pendingItem = null;
							if (uiHandler != null)
								uiHandler.post(new Runnable()
								{
									public void run()
									{
				    					showTrackInfo(selectedItem, StreamInfo.none());
									}
								});
						}
					}
					else
					{
						// Async fetch of audio metadata from a remote stream
						StreamMetadataTask infoTask = new StreamMetadataTask(listener);
						metadataLoader = infoTask;
						infoTask.execute(selectedItem.uri);
					}
    			}
    		}
    		else
    		{
				if (uiHandler != null)
					uiHandler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(3);
						}
					});
    		}
    	}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ALL_TRACKS and ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem subItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem subItem = repeatMenu.findItem(itemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

       	return super.onPrepareOptionsMenu(menu);
	}
    
	/**
	 * The callback carries only the request code, so the track index comes from the pending field.
	 * The pending state is cleared whether or not the permission was granted.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		switch (requestCode)
		{
			case  1: // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setPlaylistItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case  2: // notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setPlaylistItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case  3: // alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setPlaylistItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * On return to an expandable playlist, the manager's last status decides the refresh: an
	 * expanded list is expanded again, and a saved one is reloaded if at most a day old.
	 */
	@Override
    protected void onRestart()
    {
    	super.onRestart();
    	
        if (playlistExpandable)
 		{
			AdHelper.refresh();
 			
			PlaylistStatus status = Audio526203_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
	            loadPlaylist(86400000); // accept a saved playlist up to a day old
			}
 		}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
    	super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	}

	/*
	 * Called by the system, as part of destroying an activity due to a configuration change, when it is known that a new instance will immediately be created
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		// Marks that this destruction is a configuration change; onPause clears the mark again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the in-flight fetch, the last failed metadata URI, the info dialog contents with its
     * live scroll offset, the refresh flags and the shown title, which onCreate reads back.
     */
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save any pending item and its state
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
    	
    	// The key is read back under the same name in onCreate.
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// Scroll offset is read from the view only while the dialog is showing; otherwise the last
    	// stored offset is kept.
    	if (showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null)
        	{
               	trackInfoScrollY = scrollView.getScrollY();
               	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
	}

	/**
	 * Reloads the player type, binds the player and cache services unless already bound, registers
	 * the three local receivers and draws the player, which stays idle until the service connects.
	 */
	@Override
    protected void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        // serviceBinding blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding)
		{
        	serviceBinding = true;
        	Intent intent = new Intent("com.lorvedex.maherzain.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Binding starts the cache service if needed; its connection then starts CacheSyncTask.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	
		// Create audio service receiver
		if (audioServiceReceiver == null)
		{
	        // Player broadcasts are local to the app and handled by AudioServiceReceiver.
	        IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.broadcast.STATE_CHANGED");
	    	filter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
	        filter.addAction("com.lorvedex.maherzain.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		// Create set ringtone receiver
		if (setRingtoneReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

        if (playlistManagerReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        // Drawn before any connection completes, so the idle "0:00" state appears until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the sync task, unbinds both services, unregisters the receivers, drops cached views
     * and stops the refresh animation.
     */
    @Override
	protected void onStop()
    {
		super.onStop();

		// Skipped while the manager is busy, so a save does not start alongside its own save or
		// expansion.
		if (playlistExpandable && !Audio526203_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is cleared only here, once a connection had completed.
		if (serviceBound)
    	{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
    	}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again after the next start.
		titleView = null;
		progressBar = null;
		
		stopRefreshAnimation();
	}
    
	/**
	 * A color of -1 leaves the controls background unchanged, but the text color is always applied
	 * to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)		
		{
			toolbarColor = color;
	        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the layout the superclass installs for this screen.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
    public String[] getParentClassNamesArray()
    {
    	String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
    	return parentClasses;
    }
    
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio526203_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics()
    {
    	return eventPrefix;
    }

	@Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

	/**
	 * Parent reachability is delegated to the shared navigation helper.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays in the background and
	 * save it afterwards. The result arrives as PLAYLIST_EXPANDED, which swaps the list in and
	 * stops the refresh animation started here.
	 */
	private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorvedex.maherzain.Audio526203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526203_PlaylistManager.class);
       	// The seed list carries the key, the stored modes and the owner name; it is handed over
       	// through the static current playlist because the intent carries only resource ids and the
       	// file name.
       	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
       	expander.key = "Audio526203/playlist_967063_245788_526203";
       	expander.source = Playlist.PlaylistSource.AUTOMATIC;
       	expander.shuffleMode = getShuffleMode();
       	expander.repeatMode = getRepeatMode();
       	expander.ownerName = getClass().getName();
       	Audio526203_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526203_track_files);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526203_track_titles);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526203_track_descriptions);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526203_track_types);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526203_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Applies player broadcasts to the UI, but only while the service plays this activity's list;
     * anything from another list is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
            String action = intent.getAction();
      	            
			if (!isPlayingCurrentPlaylist())
				return; // Not our business right now...

            if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action))
    	    {
				String stateString = intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
				intent.getIntExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; valueOf rejects any
				// other value.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
	                // Playing redraws everything, showing Pause and stopping the paused blink.
	                case Playing:
	                    {
	                    	refreshPlayerUi();
		            		updatePlayPauseButtons(true);
	                	    stopBlinking();
	                    }
	            	    break;
	                // Preparing shows the incoming title and the Pause button, with the bar and
	                // time reset to zero.
	                case Preparing:
	                	if (audioService != null)
	                    	setTrackTitle(audioService.getTrackTitle());
	            		updatePlayPauseButtons(true);
	            		stopBlinking();
	            		if (progressBar != null)
	            			progressBar.setProgress(0);
            			setCurrentTimeText("0:00");
	            	    break;
	                // Paused shows Play and starts blinking the current time.
	                case Paused:
	            		updatePlayPauseButtons(false);
	            		if (blinker != null)
	            			blinker.start();
	                    break;
	                // Stopped resets progress and time, shows Play and stops blinking. Any
	                // non-empty title other than "no track" is cleared to an empty string.
	                case Stopped:
	                	if (progressBar == null)
	                		progressBar = (SeekBar)findViewById(R.id.seekbar);
	                	if (progressBar != null)
	                		progressBar.setProgress(0);
	            		setCurrentTimeText("0:00");
	            		updatePlayPauseButtons(false);
	            		stopBlinking();
	            		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	            			setTrackTitle("");
	            		break;
				}
            	// Every state change redraws the list so the playing row's highlight follows the
            	// service.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null)
            		adapter.notifyDataSetChanged();
            }
            else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                	// The position arrives in the extra; without it the bar shows 0.
                	int position = intent.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION", 0);
                	progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	// Empty text shows "no track".
            	String nowPlayingText = intent.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
            	if (nowPlayingText == null || nowPlayingText.length() == 0)
            		nowPlayingText = getString(R.string.no_track);
            	else if (audioService != null)
            	{
            		// Non-empty text is replaced by "" when the service has stopped and a status
            		// other than "no track" is already shown.
            		if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
            			// show no text - don't overwrite error!
            			nowPlayingText = "";
            	}
            	
            	setTrackTitle(nowPlayingText);
            }
            else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action))
            {
            	// Error messages replace the track title.
            	String err = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
            	if (err != null)
            		setTrackTitle(err);
            }
    	}
    }

	/**
     * Receives broadcasts from the set ringtone service; they need no handling
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            	
            }
            else if ("com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action))
            {
            	
            }
        }
    }

    /**
     * Reacts to playlist manager results: a loaded or expanded list replaces the activity's list,
     * a failed load triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
        		// Worked out before the list is swapped: true when the service holds no list or
        		// one matching the old list, false when there is no service. For example, a
        		// service playing a different list keeps it untouched below.
        		boolean sameList = true;
            	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
            		sameList = false;
    			
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
				// The loaded list is read from the manager's static current playlist, not from the
				// broadcast.
				Playlist list = Audio526203_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Stored shuffle and repeat modes are applied before syncing, so the service
					// receives a list with the user's settings.
					syncServicePlaylist(playlist);
				
	            	refreshPlaylistView();

	                updateShuffleIcon(getShuffleMode());
	                updateRepeatIcon(getRepeatMode());
	                
	                // The loaded list is saved again under the same file name.
	                savePlaylist();

	              	// sameList can be true only when audioService is non-null, so it can be used
	              	// here without a check.
	              	if (sameList)
	    			{
	    		    	audioService.setPlaylist(playlist);
	    		    	audioService.startIndex = 0;
	    			}
	                
	            	refreshPlayerUi();

	            	if (audioService != null && isPlayingCurrentPlaylist())
			        {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				        {
							if (blinker != null)
			        			blinker.start();
				        }
			        }
				}
            }
            else if ("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// A load that cannot succeed falls back to building the list from resources.
            	expandPlaylist(); // ensure we don't wait for any loads we know can't succeed
            }
            else if ("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
        		// Same steps as PLAYLIST_LOADED, except no save, since the manager was asked to
        		// save after expanding.
        		boolean sameList = true;
            	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
            		sameList = false;
    			
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio526203_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
				
	            	refreshPlaylistView();
	                updateShuffleIcon(getShuffleMode());
	                updateRepeatIcon(getRepeatMode());
	                
	              	if (sameList)
	                {
	    		    	audioService.setPlaylist(playlist);
	    		    	audioService.startIndex = 0;
	                }
				}

              	// Stopped even when the manager returned no list, so the animation never keeps
              	// spinning after an expansion ends.
              	stopRefreshAnimation();
            }
            else if ("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorvedex.maherzain.Audio526203.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	// The STATUS extra must name a PlaylistStatus constant.
            	String resultName = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
            	if (resultName != null)
            	{
            		PlaylistStatus status = PlaylistStatus.valueOf(resultName);
            		switch (status)
            		{
            			// ERROR_EXPANDING stops the animation and then falls through into the
            			// shared break; loading and saving errors do nothing.
            			case ERROR_EXPANDING:
            				stopRefreshAnimation();

            			case ERROR_LOADING:
            			case ERROR_SAVING:
            			{
            				break;
            			}
            		}
            	}
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

	    public AudioCacheServiceReceiver()
	    {
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    }
	}
    
/**
 * Calback for when all available metadata is acquired.
 * 
 */
static final class TrackInfoLoadedCallback implements ResultProcessor<BookInfo> {
	
	/**
	 * Activity whose track info fields this callback writes, and the item the metadata was fetched
	 * for.
	 */
	final Audio526203 owner;
	final AudioItem item;
	
    /**
     * Constructor.
     */
    TrackInfoLoadedCallback(final Audio526203 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
     * Handles the case where all available metadata has been acquired.
     */
@Override
public final void onResult(final BookInfo trackInfo) {
	// Closes the progress dialog and clears the loader before filling the fields, so cancel
	// handling does not act on a finished fetch.
	owner.removeDialog(3);
	owner.metadataLoader = null;
	// Set artist, album, and year (if available), or empty strings
	owner.trackInfoTitle = item.title;
	if (trackInfo != null) {
		owner.trackInfoArtist = trackInfo.artist;
		owner.trackInfoAlbum = trackInfo.album;
		owner.trackInfoYear = trackInfo.year;
	} else {
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
	// Non-stream items have no stream status, so that section is hidden.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	// Cleared so a later state save does not restart the fetch, then dialog 2 opens and
	// onPrepareDialog fills it.
	owner.pendingItem = null;
	owner.showDialog(2);
	}
}
}
