/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService keeps track of downloads and cached files. onStart binds both services
 * and registers three local broadcast receivers, and onStop undoes each of these in turn, after
 * saving an expandable playlist. The track list comes straight from resource arrays, or, when the
 * playlist is expandable, from a separate playlist manager service that loads, expands and saves a
 * JSON file and answers through PlaylistManagerReceiver. The activity and the service each hold a
 * Playlist, and isSameAs checks between the two decide whether service broadcasts, transport
 * buttons and the control strip apply to this screen. Shuffle and repeat modes are stored in a
 * shared preferences file and are pushed to both playlists whenever they change.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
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

/**
 * Serves as the click listener for the transport buttons and as the track list's click and
 * context-menu listener. Row positions passed in by the adapter are used directly as playlist
 * indexes, so the adapter and the playlist must stay in the same order.
 */
public class Audio526209 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackMenuListener
    {
    /**
     * Of the three keys that savePlaybackState writes to the activity's private preferences, this
     * is the one that refreshAdapter reads back to restore the list's scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * These two keys live in the shared file returned by getAppPreferences, not in the
     * per-activity preferences. They hold the name() strings of RepeatMode and ShuffleMode, which
     * getRepeatMode and getShuffleMode parse back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * File name given to the playlist manager for every save, load and expand request, and to the
     * load intent that is embedded in the download-and-play request.
     */
    private static final String PLAYLIST_NAME = "Audio526209_playlist.json";
    /**
     * Set on the cache service as soon as it connects. A second, activity-named file is merged
     * into it right afterwards.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static boolean sharedFlag = true;
    /**
     * One helper shared by all instances. isParentReachable asks it with the "material" tag.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    /**
     * Last text put into the track title view. It is saved across recreation and compared with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Taken from the binder when the bind completes and cleared in onDestroy. Callers null-check
     * it because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection until onStop. It keeps onStart from binding the cache service
     * a second time.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager, between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created for each cache connection, because an AsyncTask instance can execute
     * only once. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its children, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or
     * TrackInfoLoadedCallback, saved in onSaveInstanceState and restored in onCreate, so dialog 2
     * can be rebuilt after recreation. An empty or null field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it
     * to choose and start a fetch task. It is parcelled across recreation, and a non-null value
     * counts as pending track info in onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * The fetch task that is running. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewBadHtml. A live stream whose uri equals it skips the metadata request.
     * The value is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need the playlist manager. It decides between loading from the
     * saved file and building from the arrays in onCreate, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once the playlist and the service are both available. Whichever
     * of onServiceConnected or refreshAdapter acts on it clears it.
     */
    private boolean refreshPending;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the menu was built with needRefresh set. showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be visible even though no menu item existed yet.
     * onCreateOptionsMenu replays it once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu. It is set for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK button and its cancel both clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. On connect it may be swapped for the service's instance when
     * the two are isSameAs, so that both sides share one object.
     */
    private Playlist playlist;
    private CacheServiceBinding cacheBinding;
    /**
     * View references looked up lazily with findViewById. onStop drops seekBar and trackTitleText,
     * and playTrack drops trackTitleText, so they are looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the accent colour has not been loaded yet. onCreate then fills it from AppInfo.
     */
    int accentColor = -1;
    /**
     * A ringtone request carried across the permission flows. The code is 1 for ringtone, 2 for
     * notification sound and 3 for alarm, and -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart. Only DOWNLOAD_FIRST adds the download
     * entries to a track's context menu.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so that a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Tints for the control strip. applyThemeColors recomputes both from the toolbar theme or from
     * a given colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested stops onStart from starting a second bind while one is pending. onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches that gate the context menu. Each one is checked both when the entry is
     * added and again when the entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that creates the activity. It posts dialog changes so they
     * run after the current callback returns.
     */
    private final Handler uiHandler = new Handler();
    private int screenRotation = -1;
    /**
     * Track index taken from the starting intent's "AutoPlayTrack" extra, or -1 for none. The
     * first of onServiceConnected or refreshAdapter that finds both the playlist and the service
     * present consumes it.
     */
    private int autoPlayIndex = -1;

    /**
     * Runs when the bind started by onStart or playTrack completes. It reconciles the two
     * playlists and may start a requested track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
            {
            // The service is reached through the binder's serviceReference. Its get() result is
            // checked for null below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first, from whatever list the service already holds, and again
            // later by the calls this connection triggers.
            updatePlayerUi();

            // A service that is paused on this screen's list makes the current time blink, just as
            // the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist())
                {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                    if (blinker != null)
                        {
                        blinker.start();
                        }
                    }
                }

            // Reconciliation needs a local playlist. Without one, a pending auto-play waits for
            // refreshAdapter after the playlist arrives.
            if (playlist != null)
                {
                if (audioService != null)
                    {
                    Playlist loadedList = audioService.getPlaylist();

                    if (loadedList == null || loadedList.size() == 0)
                        {
                        // The service has no playlist yet, so give it ours.
                        audioService.setPlaylist(playlist);
                        // Resets the start index and turns autoplay off along with the handover,
                        // as playTrack does, so no playback is requested here.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        }
                    else
                        if (playlist.isSameAs(loadedList))
                            {
                            // When the service already holds an equivalent list, the activity
                            // adopts the service's instance so both share one current index, and
                            // the adapter is pointed at it too.
                            playlist = loadedList;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                                {
                                adapter.setPlaylist(loadedList);
                                }
                            }

                    // A track named in the starting intent takes priority over a pending refresh.
                    // Both are consumed here, so refreshAdapter will not start them a second time.
                    if (autoPlayIndex >= 0)
                        {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        refreshPending = false;
                        }
                    else
                        if (refreshPending)
                            {
                            playTrack(0);
                            refreshPending = false;
                            }
                    }
                }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the
            // stored preferences over the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName className)
            {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
            }
        };

    /**
     * Runs when the cache service bind from onStart completes. onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
            {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Order: name the cache file, merge the activity-named file into it, then start a
            // CacheSyncTask that reconciles each playlist entry with the cache.
            audioCacheService.setCacheFile(CACHE_FILENAME);
            audioCacheService.mergeCache("Audio526209_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads every field
            // through it.
            cacheSyncTask.activity = Audio526209.this;
            cacheSyncTask.execute();
            }

        @Override
        public void onServiceDisconnected(ComponentName className)
            {
            cacheBound = false;
            cacheBinding = null;
            }
        };

    // Toggles the current time text to make it blink while paused.
    private Blinker blinker = new Blinker(new Runnable()
        {
        @Override
        public void run()
            {
            if (currentTimeText != null)
                {
                // Each tick flips visibility, so two ticks make one full blink. stopBlinking
                // forces the text visible again afterwards.
                if (blinkVisible)
                    {
                    currentTimeText.setVisibility(View.VISIBLE);
                    }
                else
                    {
                    currentTimeText.setVisibility(View.INVISIBLE);
                    }

                blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Updates the seek bar and current time, then reposts itself one second later while the
     * service reports playing. The loop ends once playback stops, the service reference is null,
     * or onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable()
        {
        @Override
        public void run()
            {
            if (audioService == null)
                {
                return;
                }

            if (seekBar != null)
                {
                int position = audioService.getPosition();

                // The service reports -1 when it has no position. The text then shows 0:00 instead
                // of a formatted time.
                if (position != -1)
                    {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                    }
                else
                    {
                    seekBar.setProgress(position);

                    setCurrentTimeText("0:00");
                    }

                // Rescheduling is tied to the seek bar view, so it runs only while that view
                // exists.
                if (audioService.isPlaying())
                    {
                    seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };

    /**
     * @return text for sharing what is being listened to
     */
    private String buildListeningText(AudioItem item)
        {
        // Returns the listening_to string built from the item's text. A null item, or one with
        // neither title nor uri, yields the format with an empty argument.
        String info = "";

        if (item != null)
            {
            String title = item.title;

            if (title != null && title.length() > 0)
                {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The extras go in one parenthesis in the order album, artist, year, separated by
                // commas, with empty parts left out. For example, title "Song" with album "Live"
                // and year "1999" gives "Song (Live, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                    {
                    title += " (";

                    if (hasAlbum)
                        {
                        title += album;

                        if (hasArtist)
                            {
                            title += ", " + artist;
                            }
                        if (hasYear)
                            {
                            title += ", " + year;
                            }
                        }
                    else
                        if (hasArtist)
                            {
                            title += artist;

                            if (hasYear)
                                {
                                title += ", " + year;
                                }
                            }
                        else
                            if (hasYear)
                                {
                                title += year;
                                }

                    title += ")";
                    }

                if (item.showsUri())
                    {
                    if (title.length() > 0)
                        {
                        title += " ";
                        }

                    title += item.uri;
                    }

                info = title;
                }
            else
                {
                // Without a title, only the uri is used, and any album, artist or year is ignored.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    {
                    info = item.uri;
                    }
                }
            }

        return getString(R.string.listening_to, info);
        }

    /**
     * The storage step of setting a sound. If the permission is already granted, the sound is set
     * at once. Otherwise it is requested, and the grant arrives in onRequestPermissionsResult
     * under the same request code. The request code doubles as the sound type: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
        {
        // Stored first so that the rationale dialog and the permission callback can still find the
        // track after the asynchronous round trip.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            {
            // When the platform says a rationale should be shown, the system request is sent only
            // after OK. Cancel, back or the negative button drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                    ActivityCompat.requestPermissions(Audio526209.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    }
                                else
                                    {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public void onCancel(DialogInterface dialog)
                                {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                }
                            });

                return;
                }

            // A direct request. The pending fields stay set until onRequestPermissionsResult
            // clears them.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            return;
            }

        // The permission is already held, so no callback will come. The sound is set here and the
        // pending request is cleared right away.
        switch (requestCode)
            {
            case 1:
                setRingtoneOf(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneOf(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneOf(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }

    /**
     * Opens the system screen that lets this app modify system settings. The return lands in
     * onActivityResult with code 50, which checks canWriteSettings again and continues to the
     * storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
        {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri points the settings screen at this application's own
                            // entry.
                            intent.setData(Uri.parse("package:com.lorvedex.maherzain"));
                            startActivityForResult(intent, 50);
                            }
                        else
                            {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            }
                        }
                    },
                new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        }
                    });
        }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back presses
     * and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
        {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }

    /**
     * Validates the request and hands the work to SetRingtoneService, whose RINGTONE_SET and ERROR
     * broadcasts onStart registers for. The checks run in order: external storage mounted,
     * playlist present, item found, item not live, and, for ringtones only, a phone radio present.
     * Each failure shows its own long toast and returns.
     */
    private void setRingtoneOf(int trackIndex, int type)
        {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
            if (playlist != null)
                {
                // An index outside the playlist yields null and the could-not-get-item toast
                // rather than an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                    {
                    if (item.source.isLive())
                        {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                        }

                    // isGsmPhone is true for any device with a phone radio, so only radio-less
                    // devices are refused, and only for the ringtone type.
                    if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                        }

                    // The item is sent as a parcelable extra together with the playlist folder and
                    // the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                    return;
                    }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                return;
                }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
            }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }

    @Override
    public void onTrackClick(int index)
        {
        // Negative positions, such as those reported for a row no longer bound, are ignored.
        if (index < 0)
            {
            return;
            }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        }

    /**
     * Each entry's item id carries the track index and its group id the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 19 delete download. onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
        {
        if (playlist != null && playlist.isValidIndex(index))
            {
            AudioItem item = playlist.getItem(index);

            if (item != null)
                {
                // Track info is offered only when the item exists. A null item gets the generic
                // header and no info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
            else
                {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

            if (ringtoneEnabled)
                {
                // The ringtone entry is hidden on devices without a phone radio, matching the
                // check in setRingtoneOf.
                if (isGsmPhone())
                    {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

            if (notificationEnabled)
                {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

            if (alarmEnabled)
                {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

            if (shareEnabled)
                {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

            // Remote tracks can be downloaded into the cache when the player type asks for it.
            if (item != null && streamType == PlayerType.DOWNLOAD_FIRST && item.source == AudioItem.Source.REMOTE)
                {
                // The download entries appear only for remote, non-null items while the player
                // type is DOWNLOAD_FIRST.
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }

    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        // The item id is the track index placed there by onCreateTrackMenu. An id of -1 marks an
        // entry that is not a track and goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            {
            return super.onContextItemSelected(item);
            }

        switch (item.getGroupId())
            {
            case 1:
                {
                // Ringtone, notification and alarm follow one pattern. With write-settings access
                // the flow goes straight to the storage permission step. Otherwise write-settings
                // is requested first, and it resumes through onActivityResult.
                if (ringtoneEnabled)
                    {
                    if (canWriteSettings())
                        {
                        requestRingtonePermission(1, trackIndex);
                        }
                    else
                        {
                        requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                break;
                }

            case 2:
                {
                if (notificationEnabled)
                    {
                    if (canWriteSettings())
                        {
                        requestRingtonePermission(2, trackIndex);
                        }
                    else
                        {
                        requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                break;
                }

            case 3:
                {
                if (alarmEnabled)
                    {
                    if (canWriteSettings())
                        {
                        requestRingtonePermission(3, trackIndex);
                        }
                    else
                        {
                        requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                break;
                }

            case 4:
                {
                if (shareEnabled)
                    {
                    // intent stays null when the playlist or item is missing, so only the error
                    // toast appears and no chooser starts.
                    Intent intent = null;

                    if (playlist != null)
                        {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                            {
                            String listening = buildListeningText(audioItem);

                            if (listening.length() == 0)
                                {
                                listening = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                                }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                            }
                        else
                            {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                    if (intent != null)
                        {
                        startActivity(intent);
                        }
                    }

                break;
                }

            case 6:
                {
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                        {
                        audioItem.source.isLive();

                        // Storing the item and showing dialog 3 starts the fetch, because
                        // onPrepareDialog picks gettingTrackInfo up and runs the matching task.
                        gettingTrackInfo = audioItem;

                        showDialog(3);
                        }
                    }

                break;
                }

            case 11:
                {
                if (playlist != null)
                    {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if ((ai != null) && ai.isPlayable() && !ai.source.isLive())
                        {
                        // Cache the track first, then play it.
                        final int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = ai.title;
                        Intent playIntent = new Intent("com.lorvedex.maherzain.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        // The play request is built now and fired later by the cache service. It
                        // carries the track index, player type 0, the playlist owner name, the
                        // manager prefix, an optional title, and a PendingIntent for the manager's
                        // load of the saved playlist file.
                        playIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            {
                            playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID", currentPlaylist.ownerName);
                            }

                        playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526209_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty())
                            {
                            playIntent.putExtra("com.lorvedex.maherzain.extra.TITLE", title);
                            }

                        Intent loadIntent = Audio526209_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);

                        playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent intent = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                0);

                        if (intent != null)
                            {
                            // With the cache service bound, the download is requested directly
                            // with the play PendingIntent. Otherwise the same request goes out as
                            // a DOWNLOAD intent with AUTOPLAY set, which also starts the cache
                            // service.
                            if (audioCacheService != null)
                                {
                                audioCacheService.download(ai.uri, false, true, intent);
                                }
                            else
                                {
                                Intent downloadIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                                }

                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                            }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                        }
                    }

                break;
                }

            case 12:
                {
                if (playlist != null)
                    {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if ((ai != null) && ai.isPlayable() && !ai.source.isLive())
                        {
                        // The same split as download-and-play, but without autoplay: startDownload
                        // on the bound service, or a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                            {
                            audioCacheService.startDownload(ai.uri);
                            }
                        else
                            {
                            Intent intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
                            startService(intent);
                            }

                        return true;
                        }
                    }

                break;
                }

            case 13:
                {
                // Cancelling works only through the bound cache service. Without it the case
                // breaks out and still reports the entry as handled.
                if (playlist != null && audioCacheService != null)
                    {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null)
                        {
                        audioCacheService.cancelDownload(ai.uri);

                        return true;
                        }
                    }

                break;
                }

            // Groups 14 and 15 both play the chosen track, the same as a row click.
            case 14:
            case 15:
                {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
                }

            // Pause and stop (16 and 17) are sent only when the service holds this screen's list
            // and the index is valid, so they never act on another screen's playback.
            case 16:
                {
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isValidIndex(trackIndex))
                    {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);

                    return true;
                    }

                break;
                }

            case 17:
                {
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isValidIndex(trackIndex))
                    {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);

                    return true;
                    }

                break;
                }

            // Resets a track's saved position. When the service plays this list it also seeks to
            // 0, and the cache entry's progress is zeroed whenever the cache is bound. The rows
            // are then redrawn.
            case 18:
                {
                if (audioService != null && playlist != null)
                    {
                    boolean positionReset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex))
                        {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            }

                        positionReset = true;
                        }
                    else
                        if (audioCacheService != null)
                            {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);

                            positionReset = true;
                            }

                    if (positionReset)
                        {
                        RecyclerView.Adapter tla = recyclerView.getAdapter();

                        if (tla != null)
                            {
                            tla.notifyDataSetChanged();

                            return true;
                            }
                        }
                    }

                break;
                }

            // Deletes the cached file through the bound service, or through a DELETE intent to the
            // cache service when it is not bound.
            case 19:
                {
                if (playlist != null)
                    {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null)
                        {
                        if (audioCacheService != null)
                            {
                            audioCacheService.deleteCachedFile(ai.uri);

                            return true;
                            }
                        else
                            {
                            Intent intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", ai.uri);
                            startService(intent);

                            return true;
                            }
                        }
                    }

                break;
                }

            default:
                return super.onContextItemSelected(item);
            }

        // Cases that break out land here, so those entries count as handled even when their
        // conditions failed and nothing was done.
        return true;
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio526209_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }

    @Override
    protected boolean isParentReachable()
        {
        return parentChecker.isReachable(this, "material");
        }

    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    /**
     * Code 50 is the return from the write-settings screen. If access was granted and a request is
     * still pending, it goes on to the storage permission step. If access was refused, the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if (requestCode == 50)
            {
            if (canWriteSettings())
                {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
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
     * Play, pause and stop send intents to the service. Prev and next go through the service only
     * while it plays this list, and otherwise just move this playlist's current index and redraw
     * the rows. The two indicator buttons change the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view)
        {
        if (view != null)
            {
            int viewId = view.getId();

            if (viewId == R.id.play)
                {
                // Play does nothing until the service is bound. It hands this playlist over and
                // starts at the playlist's current index, or at 0 without a playlist.
                if (audioService != null)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    }
                }
            else
                if (viewId == R.id.pause)
                    {
                    if (audioService != null)
                        {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                        }
                    }
                else
                    if (viewId == R.id.stop)
                        {
                        if (audioService != null)
                            {
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                            }
                        }
                    else
                        if (viewId == R.id.prev)
                            {
                            // isPlayingThisPlaylist also guarantees that audioService is non-null
                            // before its actions are read.
                            if (isPlayingThisPlaylist())
                                {
                                Intent intent = new Intent(audioService.getPrevAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                                startService(intent);
                                }
                            else
                                if (playlist != null)
                                    {
                                    // When the service is not on this list, the moved index is
                                    // only local. A later play press starts from it, because play
                                    // sends getCurrentIndex.
                                    playlist.previous();

                                    RecyclerView.Adapter tla = recyclerView.getAdapter();

                                    if (tla != null)
                                        {
                                        tla.notifyDataSetChanged();
                                        }
                                    }
                                else
                                    {
                                    Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                    }
                            }
                        else
                            if (viewId == R.id.next)
                                {
                                if (isPlayingThisPlaylist())
                                    {
                                    Intent intent = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                                    startService(intent);
                                    }
                                else
                                    if (playlist != null)
                                        {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                                        RecyclerView.Adapter tla = recyclerView.getAdapter();

                                        if (tla != null)
                                            {
                                            tla.notifyDataSetChanged();
                                            }
                                        }
                                    else
                                        {
                                        Toast.makeText(this,
                                                R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                                        }
                                }
                            else
                                if (viewId == R.id.indicator_shuffle)
                                    {
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                                    // Shuffle is a two-state toggle. SEQUENTIAL switches to
                                    // SHUFFLE, and SHUFFLE switches back to SEQUENTIAL, each with
                                    // a toast naming the new state.
                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                        {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                        }
                                    else
                                        {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                        }
                                    }
                                else
                                    if (viewId == R.id.indicator_repeat)
                                        {
                                        Playlist.RepeatMode repeatMode = getRepeatMode();

                                        // Each tap advances one step, from OFF to ONE_TRACK to
                                        // ALL_TRACKS and back to OFF, with a toast naming the new
                                        // mode.
                                        switch (repeatMode)
                                            {
                                            case OFF:
                                                {
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                                }
                                            case ONE_TRACK:
                                                {
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;
                                                }
                                            case ALL_TRACKS:
                                                {
                                                setRepeatMode(Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;
                                                }
                                            default:
                                                break;
                                            }
                                        }
            }
        }

    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, the
     * recycler and its layout manager exist before refreshAdapter can run, and saved state is
     * restored before the playlist decision reads showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526209_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
                {
                stub.setVisibility(View.GONE);
                }
            }

        // Only play and pause are kept in fields, because updatePlayButtons toggles their
        // visibility. The other buttons just get this activity as their listener.
        if (playButton == null)
            {
            playButton = (ImageButton) findViewById(R.id.play);
            }

        if (playButton != null)
            {
            playButton.setOnClickListener(this);
            }

        if (pauseButton == null)
            {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            }

        if (pauseButton != null)
            {
            pauseButton.setOnClickListener(this);
            }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            {
            stopButton.setOnClickListener(this);
            }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            {
            prevButton.setOnClickListener(this);
            }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            {
            nextButton.setOnClickListener(this);
            }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            {
            shuffleIndicator.setOnClickListener(this);
            }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            {
            repeatIndicator.setOnClickListener(this);
            }

        // The layout must contain the recycler view, since it is used without a null check here
        // and in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            {
            accentColor = AppInfo.getAccentColor(this);
            }

        boolean trackInfoPending;

        // Restores the dialog fields, the title and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null)
            {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress counts as pending info, which sets the age limit of the
            // playlist load below to 0.
            if (gettingTrackInfo != null)
                {
                trackInfoPending = true;
                }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Putting the saved status text back restores the last title before the service
            // reconnects.
            if (statusText != null)
                {
                setTrackTitle(statusText);
                }

            // These flags restore the refresh indicator. onCreateOptionsMenu reads needRefresh and
            // progressWhenReady when it builds the menu.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        else
            {
            trackInfoPending = false;
            }

        Intent startingIntent = getIntent();

        if (startingIntent != null)
            {
            // Names a track to play once the playlist and the service are both ready. -1 means
            // none.
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
            }

        refreshPending = false;

        // When the manager is idle, the decision is made here: an expandable list is loaded from
        // the saved file, and a fixed list is built straight from the resource arrays. When the
        // manager is busy, its broadcast will deliver the list.
        if (!Audio526209_PlaylistManager.isLoadingOrExpanding(this))
            {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio526209_track_types,
                    R.array.Audio526209_track_files);

            if (playlistExpandable)
                {
                needRefresh = true;

                // A normal start passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as the maximum
                // age. While track info is showing or pending, it passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L);
                }
            else
                {
                // The key, source, modes and owner name here are set the same way in
                // expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio526209/playlist_967063_245788_526209";

                builder = builder.withResources(this,
                        R.array.Audio526209_track_files,
                        R.array.Audio526209_track_titles,
                        R.array.Audio526209_track_descriptions,
                        R.array.Audio526209_track_types);

                // The modes come from the preference-backed getters, so the list starts in the
                // state the indicators show.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
                }
            }
        else
            {
            // Expandability is worked out here only on a fresh start. After recreation the
            // restored value stands.
            if (savedInstanceState == null)
                {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio526209_track_types,
                        R.array.Audio526209_track_files);

                needRefresh = playlistExpandable;
                }

            // Only an expansion in progress shows the refresh indicator. A load in progress shows
            // nothing.
            if (Audio526209_PlaylistManager.isExpanding(this))
                {
                showRefreshAction();
                }
            }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            {
            screenRotation = display.getRotation();
            }

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
        }

    /**
     * Two managed dialogs: 2 shows track info from the trackInfo fields, and 3 is an indeterminate
     * progress dialog shown while info is fetched. Their contents and the fetch itself are set up
     * in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        switch (id)
            {
            case 2:
                {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in a field, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                                {
                                                showingTrackInfo = false;
                                                }
                                            })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                            {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                                {
                                                showingTrackInfo = false;
                                                }
                                            })
                                        .create();
                }
            case 3:
                {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        // Cancelling stops the running task and removes dialog 3, so the next
                        // showDialog(3) builds a fresh one. With no task running, the cancel only
                        // dismisses it.
                        if (infoTask != null)
                            {
                            infoTask.cancel(true);
                            infoTask = null;

                            gettingTrackInfo = null;

                            removeDialog(3);
                            }
                        }
                    });

                return dialog;
                }
            }

        return super.onCreateDialog(id);
        }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefresh is set, and a refresh that began before the menu existed shows its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
            {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
                {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                    {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        if (needRefresh)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                {
                showRefreshAction();
                }
            }
        else
            {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();

        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

    /**
     * Cancels any info fetch so its result does not open a dialog on a destroyed activity, then
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
        {
        if (infoTask != null)
            {
            infoTask.cancel(true);
            infoTask = null;
            }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
        }

    /**
     * handled false passes the item on to the superclass. The shuffle entries always do so after
     * changing the mode, and the repeat entries do so when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled = true;

        switch (item.getItemId())
            {
            case R.id.refresh:
                {
                // The list position is recorded before the manager is asked to rebuild and save
                // the playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
                }

            case R.id.share:
                {
                String listening = "";

                // Sharing prefers what the service is playing and skips the no_track placeholder.
                // Failing that it uses this playlist's current item, and finally the app title.
                if (audioService != null
                        && audioService.hasTrack())
                    {
                    String title = audioService.getTrackTitle();

                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        {
                        listening = getString(R.string.listening_to, title);
                        }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUri())
                        {
                        if (listening.length() > 0)
                            {
                            listening += " ";
                            }

                        listening += audioItem.uri;
                        }
                    }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                        listening = buildListeningText(playlist.getCurrentItem());
                        }

                if (listening.length() == 0)
                    {
                    listening = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                    }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);

                startActivity(intent);

                break;
                }

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.stop:
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                    }

                break;
                }

            case R.id.shuffle_mode_off:
                {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
                }
            case R.id.shuffle_mode_on:
                {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
                }
            case R.id.repeat_mode_off:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                else
                    {
                    handled = false;
                    }
                break;
                }
            case R.id.repeat_mode_single:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                else
                    {
                    handled = false;
                    }
                break;
                }
            case R.id.repeat_mode_all:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                else
                    {
                    handled = false;
                    }
                break;
                }
            default:
                handled = false;
            }

        if (!handled)
            {
            return super.onOptionsItemSelected(item);
            }

        return true;
        }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
        {
        super.onPause();

        savePlaybackState();

        retainedConfig = false;
        }

    /**
     * For dialog 2, each of artist, album, year, stream and description has a heading, a divider
     * line and a text view. All three are shown together when the field is non-empty and set to
     * GONE otherwise. For dialog 3, a fetch task is chosen and started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        switch (id)
            {
            case 2:
                {
                // Skipped when no info is meant to be shown or when the dialog view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    {
                    break;
                    }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null)
                    {
                    String trackTitle = trackInfoTitle;

                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackTitle == null || trackTitle.length() == 0)
                        {
                        trackTitle = getString(R.string.track_has_no_title);
                        }

                    title.setText(trackTitle);
                    }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                    if (artistHeading != null)
                        {
                        artistHeading.setVisibility(View.VISIBLE);
                        }
                    if (artistLine != null)
                        {
                        artistLine.setVisibility(View.VISIBLE);
                        }
                    if (artist != null)
                        {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (artistHeading != null)
                        {
                        artistHeading.setVisibility(View.GONE);
                        }
                    if (artistLine != null)
                        {
                        artistLine.setVisibility(View.GONE);
                        }
                    if (artist != null)
                        {
                        artist.setVisibility(View.GONE);
                        }
                    }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                    if (albumHeading != null)
                        {
                        albumHeading.setVisibility(View.VISIBLE);
                        }
                    if (albumLine != null)
                        {
                        albumLine.setVisibility(View.VISIBLE);
                        }
                    if (album != null)
                        {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (albumHeading != null)
                        {
                        albumHeading.setVisibility(View.GONE);
                        }
                    if (albumLine != null)
                        {
                        albumLine.setVisibility(View.GONE);
                        }
                    if (album != null)
                        {
                        album.setVisibility(View.GONE);
                        }
                    }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                    if (yearHeading != null)
                        {
                        yearHeading.setVisibility(View.VISIBLE);
                        }
                    if (yearLine != null)
                        {
                        yearLine.setVisibility(View.VISIBLE);
                        }
                    if (year != null)
                        {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (yearHeading != null)
                        {
                        yearHeading.setVisibility(View.GONE);
                        }
                    if (yearLine != null)
                        {
                        yearLine.setVisibility(View.GONE);
                        }
                    if (year != null)
                        {
                        year.setVisibility(View.GONE);
                        }
                    }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                    if (shoutcastHeading != null)
                        {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                    if (shoutcastLine != null)
                        {
                        shoutcastLine.setVisibility(View.VISIBLE);
                        }
                    if (shoutcast != null)
                        {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (shoutcastHeading != null)
                        {
                        shoutcastHeading.setVisibility(View.GONE);
                        }
                    if (shoutcastLine != null)
                        {
                        shoutcastLine.setVisibility(View.GONE);
                        }
                    if (shoutcast != null)
                        {
                        shoutcast.setVisibility(View.GONE);
                        }
                    }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                    if (descriptionHeading != null)
                        {
                        descriptionHeading.setVisibility(View.VISIBLE);
                        }
                    if (descriptionLine != null)
                        {
                        descriptionLine.setVisibility(View.VISIBLE);
                        }
                    if (description != null)
                        {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null)
                            {
                            // The scroll is posted so it runs after layout, when restoring
                            // trackInfoScrollY can take effect.
                            scroll.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                else
                    {
                    if (descriptionHeading != null)
                        {
                        descriptionHeading.setVisibility(View.GONE);
                        }
                    if (descriptionLine != null)
                        {
                        descriptionLine.setVisibility(View.GONE);
                        }
                    if (description != null)
                        {
                        description.setVisibility(View.GONE);
                        }
                    }

                break;
                }
            // Starts a fetch that fits the item's source: MetadataFetchTask for live streams,
            // AssetMetadataTask for bundled assets opened by file descriptor, and
            // StreamMetadataTask for other uris. The task goes into infoTask so that cancelling
            // the dialog or destroying the activity can stop it.
            case 3:
                {
                final AudioItem info = gettingTrackInfo;

                if (info != null)
                    {
                    if (info.source.isLive())
                        {
                        // Live streams only carry Shoutcast metadata.
                        if (isNewBadHtml(info.uri))
                            {
                            gettingTrackInfo = info;

                            TrackInfoListener listener = new TrackInfoListener(this, info);

                            MetadataFetchTask task = new MetadataFetchTask(listener);

                            infoTask = task;

                            task.execute(info.uri);
                            }
                        else
                            {
                            // A live uri equal to lastBadHtml skips the request, and the dialog
                            // opens without stream info.
                            showTrackInfo(info, StreamInfo.none());
                            }
                        }
                    else
                        {
                        gettingTrackInfo = info;

                        TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, info);

                        if (info.isAsset())
                            {
                            AssetMetadataTask task = new AssetMetadataTask(listener);

                            infoTask = task;

                            try
                                {
                                String uri = info.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the uri, or the uri
                                // alone when the folder is null or empty. For example, folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                task.execute(getAssets().openFd(path));
                                }
                            catch (IOException e)
                                {
                                e.printStackTrace();

                                infoTask = null;

                                gettingTrackInfo = null;

                                if (uiHandler != null)
                                    {
                                    uiHandler.post(new Runnable()
                                        {
                                        @Override
                                        public void run()
                                            {
                                            removeDialog(3);

                                            showTrackInfo(info, StreamInfo.none());
                                            }
                                        });
                                    }
                                }
                            }
                        else
                            {
                            StreamMetadataTask task = new StreamMetadataTask(listener);

                            infoTask = task;

                            task.execute(info.uri);
                            }
                        }
                    }
                else
                    {
                    // With no item there is nothing to fetch, so the progress dialog is removed
                    // once preparation finishes.
                    if (uiHandler != null)
                        {
                        uiHandler.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                removeDialog(3);
                                }
                            });
                        }
                    }

                break;
                }
            }
        }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown. Any
     * shuffle mode other than SEQUENTIAL checks the on entry, and any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the off entry.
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(checkedId);

                if (checkedItem != null)
                    {
                    checkedItem.setChecked(true);
                    }
                }
            }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
            {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
                {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                    {
                    case ONE_TRACK:
                        {
                        checkedId = R.id.repeat_mode_single;
                        break;
                        }
                    case ALL_TRACKS:
                        {
                        checkedId = R.id.repeat_mode_all;
                        break;
                        }
                    default:
                        break;
                    }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);

                if (checkedItem != null)
                    {
                    checkedItem.setChecked(true);
                    }
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Codes 1 to 3 match those passed by requestRingtonePermission. On a grant, the pending track
     * gets the matching sound type. The pending fields are cleared on every path, denials
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults)
        {
        switch (requestCode)
            {
            case 1:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }

                break;
                }

            case 2:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }

                break;
                }

            case 3:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }

                break;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }

    /**
     * When a stopped screen returns, an expandable list is refreshed according to the manager's
     * stored status. EXPANDED starts a new expansion, SAVED starts a load with a one-day limit,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        if (playlistExpandable)
            {
            AdHelper.refresh();

            PlaylistStatus status = Audio526209_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                }
            else
                if (status == PlaylistStatus.SAVED)
                    {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * The keys here mirror those read in onCreate. The scroll position is sampled from the dialog
     * only while it is showing. Otherwise no scroll value is written, and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
        {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null)
            {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
            }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
            {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null)
                {
                trackInfoScrollY = scroll.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
        }

    /**
     * Binds the audio service with a START intent and player type 0 unless it is bound or a bind
     * is pending, binds the cache service, and registers each local receiver whose field is null.
     * onStop is the exact counterpart.
     */
    @Override
    protected void onStart()
        {
        super.onStart();

        // Re-read on every start, so a changed player type takes effect in the context menu.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
            {
            serviceBindRequested = true;

            Intent intent = new Intent("com.lorvedex.maherzain.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        if (!cacheBound)
            {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }

        IntentFilter filter;

        // A receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start after a stop registers afresh.
        if (audioServiceReceiver == null)
            {
            filter = new IntentFilter("com.lorvedex.maherzain.broadcast.STATE_CHANGED");

            filter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvedex.maherzain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
                }
            }

        if (setRingtoneReceiver == null)
            {
            filter = new IntentFilter("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
                }
            }

        if (playlistManagerReceiver == null)
            {
            filter = new IntentFilter("com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
                }
            }

        updatePlayerUi();
        }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * the onStart setup. Clearing seekBar also ends the progress loop at its next tick, since
     * progressRunnable reposts only while seekBar is non-null.
     */
    @Override
    protected void onStop()
        {
        super.onStop();

        if (playlistExpandable
                && !Audio526209_PlaylistManager.isSavingOrExpanding(this))
            {
            savePlaylist();
            }

        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        if (serviceBound)
            {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBindRequested = false;
            }

        if (cacheBound)
            {
            unbindService(cacheConnection);

            cacheBound = false;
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

        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
        }

    /**
     * "Audio".toLowerCase() is "audio", so the result is always "audio_event".
     */
    private static String getEventName()
        {
        return "Audio".toLowerCase() + "_event";
        }

    private void updatePlayButtons(boolean playing)
        {
        // Show the pause button only while this playlist is playing.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            {
            playButton = (ImageButton) findViewById(R.id.play);
            }

        if (playButton != null)
            {
            if (showPause)
                {
                playButton.setVisibility(View.GONE);
                }
            else
                {
                playButton.setVisibility(View.VISIBLE);
                }
            }

        if (pauseButton == null)
            {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            }

        if (pauseButton != null)
            {
            if (showPause)
                {
                pauseButton.setVisibility(View.VISIBLE);
                }
            else
                {
                pauseButton.setVisibility(View.GONE);
                }
            }
        }

    /**
     * @return true if the uri differs from the last one that returned bad HTML
     */
    private boolean isNewBadHtml(String uri)
        {
        // Returns false for a null uri and for the uri stored in lastBadHtml, so onPrepareDialog
        // skips fetching stream metadata for those.
        boolean isNew = false;

        if (uri != null && !uri.equals(lastBadHtml))
            {
            isNew = true;
            }

        return isNew;
        }

    /**
     * True only when the cache service is bound and the path is non-empty and exists on disk.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(String path)
        {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(path).exists();
        }

    /**
     * @return true if the audio service is playing this activity's playlist
     */
    private boolean isPlayingThisPlaylist()
        {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        }

    /**
     * Settings.System.canWrite exists from API 23 (M). Below that the write-settings permission is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings()
        {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            return Settings.System.canWrite(this);
            }

        return true;
        }

    /**
     * True for any phone type other than PHONE_TYPE_NONE, and also when no TelephonyManager is
     * available.
     */
    private boolean isGsmPhone()
        {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    /**
     * A colour of -1 takes the active colour from the toolbar theme's text colour, keeping the
     * current value when the theme attribute is missing. Any other value is used as it is. The
     * transport controls and time texts get the active tint, and the shuffle and repeat indicators
     * start with the inactive one.
     */
    private void applyThemeColors(int color)
        {
        if (color == -1)
            {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
                {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                }
            }
        else
            {
            activeColor = color;
            }

        // The inactive tint starts equal to the active one and changes only when the toolbar theme
        // attribute resolves.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
            {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
            }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)
            {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null)
            {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
            {
            titleText.setTextColor(activeColor);
            }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            {
            currentTimeView.setTextColor(activeColor);
            }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null)
            {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null)
            {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        // The indicators start inactive here. updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active tint for modes that are on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
            {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
            {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            {
            totalTimeView.setTextColor(activeColor);
            }
        }

    /**
     * An rgb of -1 leaves the control strip's background as it is. textColorId goes to
     * applyThemeColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColorId)
        {
        if (rgb != -1)
            {
            toolbarColor = rgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                {
                musicControls.setBackgroundColor(toolbarColor);
                }
            }

        applyThemeColors(textColorId);
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * Accepts only the three RingtoneManager types used in this class. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
        {
        String name;

        switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        return name;
        }

    /**
     * Called with a freshly loaded or expanded list before it is shown. If the service holds a
     * different instance that is isSameAs the new list, the service's current track is carried
     * over to the new list. The new list then takes the service's playback state, and the service
     * is switched to it. A service list that is not isSameAs is left untouched.
     */
    private void mergeLoadedPlaylist(Playlist loadedList)
        {
        if (audioService != null && loadedList != null)
            {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
                {
                Playlist.verifyState();

                // When the service already holds this very instance, index carrying is skipped and
                // only the playback state is copied.
                if (!serviceList.isSameInstance(playlist))
                    {
                    if (!serviceList.isSameAs(loadedList))
                        {
                        return;
                        }

                    // Carry the service's current track over to the loaded list.
                    int index = serviceList.getCurrentIndex();

                    // Example: the service list's index is 4, but item 4 is not the service's
                    // current item. If that item is found at 7 in the new list, first by identity
                    // and then by uri, the index becomes 7. If neither lookup finds it, -1 fails
                    // isValidIndex and the new list's index stays as loaded.
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index),
                                    audioService.getCurrentItem()))
                        {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                            {
                            index = loadedList.indexOf(current);

                            if (index == -1)
                                {
                                index = loadedList.indexOf(current.uri);
                                }
                            }
                        else
                            {
                            index = -1;
                            }
                        }

                    if (loadedList.isValidIndex(index))
                        {
                        loadedList.setCurrentIndex(index);
                        }
                    }

                loadedList.playbackState = audioService.getPlaybackState();
                }

            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
            }
        }

    /**
     * The list goes into the manager's static slot before the SAVE intent is sent. The receiver
     * listens for PLAYLIST_SAVED and ERROR afterwards.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent("com.lorvedex.maherzain.Audio526209.PlaylistManager.action.SAVE",
                null,
                this,
                Audio526209_PlaylistManager.class);

        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);

        Audio526209_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
        }

    /**
     * Asks the manager to read the saved file with the given maximum age. PLAYLIST_LOADED then
     * installs the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
        {
        Intent intent = new Intent("com.lorvedex.maherzain.Audio526209.PlaylistManager.action.LOAD",
                null,
                this,
                Audio526209_PlaylistManager.class);

        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
        }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady
     * records the request, so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction()
        {
        boolean shouldStart = true;

        if (refreshMenuItem != null)
            {
            MenuItemCompat.expandActionView(refreshMenuItem);

            shouldStart = false;
            }

        progressWhenReady = shouldStart;
        }

    private void hideRefreshAction()
        {
        if (refreshMenuItem != null)
            {
            MenuItemCompat.collapseActionView(refreshMenuItem);
            }

        progressWhenReady = false;
        }

    /**
     * Seeds the manager with a list built from the same key, source, modes and owner as onCreate,
     * but without the resource arrays. It then sends the four array ids, the file name and
     * SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED later installs the result and hides the refresh
     * indicator.
     */
    private void expandPlaylist()
        {
        Intent intent = new Intent("com.lorvedex.maherzain.Audio526209.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio526209_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio526209/playlist_967063_245788_526209";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        Audio526209_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio526209_track_files);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio526209_track_titles);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio526209_track_descriptions);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio526209_track_types);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
        }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. With both playlist and service present it may start playback: an
     * auto-play index or a pending refresh plays under the condition below, and both are consumed
     * either way.
     */
    private void refreshAdapter()
        {
        if (recyclerView == null)
            {
            return;
            }

        if (recyclerView.getAdapter() == null)
            {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio526209));
            }
        else
            {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                {
                adapter.setPlaylist(playlist);
                }
            }

        // Restore the last list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        // The saved first visible row defaults to 0 when nothing was stored.
        if (preferences != null)
            {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
                {
                layoutManager.scrollToPosition(listIndex);
                }
            }

        if (playlist != null && audioService != null)
            {
            if (autoPlayIndex >= 0)
                {
                boolean playlistIsRunning = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: buffering, or paused while holding a
                // different list. A service that is paused on this list does not restart here.
                if (audioService.isBuffering()
                        || audioService.isPaused() && !playlistIsRunning)
                    {
                    playTrack(autoPlayIndex);
                    }

                autoPlayIndex = -1;
                }
            else
                {
                if (!refreshPending)
                    {
                    return;
                    }

                boolean playlistIsRunning = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isBuffering()
                        || audioService.isPaused() && !playlistIsRunning)
                    {
                    playTrack(0);
                    }
                }

            refreshPending = false;
            }
        }

    /**
     * Clears the fetch state at once. Then, on the handler, it removes the progress dialog, fills
     * the info fields and shows dialog 2. With real stream info, the title gains the stream title
     * after a blank line and the stream section lists status, listeners, peak, maximum and
     * bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
        {
        infoTask = null;
        gettingTrackInfo = null;

        if (uiHandler != null)
            {
            uiHandler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    removeDialog(3);

                    // StreamInfo.none() is compared by reference, so only that exact value counts
                    // as having no stream info.
                    if (info != null && info != StreamInfo.none())
                        {
                        String newLine = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0)
                            {
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                            }
                        else
                            {
                            trackInfoTitle = item.title;
                            }

                        // online is read as a flag, so any non-zero value shows the online status.
                        String text = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        text += newLine;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        text += newLine;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        text += newLine;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners);
                        text += newLine;
                        text += getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = text;
                        }
                    else
                        {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                        }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                    }
                });
            }
        }

    private void showToast(String message)
        {
        if (message != null && message.length() > 0)
            {
            // Reuse one toast so messages replace each other.
            if (toast == null)
                {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    /**
     * statusText keeps the value even when the view is missing, so onSaveInstanceState still saves
     * it.
     */
    private void setTrackTitle(String title)
        {
        statusText = title;

        if (trackTitleText == null)
            {
            trackTitleText = (TextView) findViewById(R.id.track_title);
            }

        if (trackTitleText != null)
            {
            trackTitleText.setText(title);
            }
        }

    private void setCurrentTimeText(String text)
        {
        if (currentTimeText == null)
            {
            currentTimeText = (TextView) findViewById(R.id.time_current);
            }

        if (currentTimeText != null)
            {
            currentTimeText.setText(text);
            }
        }

    private void setTotalTimeText(String text)
        {
        if (totalTimeText == null)
            {
            totalTimeText = (TextView) findViewById(R.id.time_total);
            }

        if (totalTimeText != null)
            {
            totalTimeText.setText(text);
            }
        }

    /**
     * Syncs the control strip with the service. Without a service playing this list, it resets the
     * bar, times, title and buttons and stops blinking. Otherwise it sets the bar's maximum to the
     * track duration, fills the times and, if needed, the title, starts the one-second loop while
     * playing, and installs a seek listener, which replaces any earlier one. It returns early when
     * the layout has no seek bar.
     */
    private void updatePlayerUi()
        {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            {
            return;
            }

        if (audioService == null || !isPlayingThisPlaylist())
            {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter tla = recyclerView.getAdapter();

            if (tla != null)
                {
                tla.notifyDataSetChanged();
                }

            return;
            }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
            {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when nothing real is shown, so text from
            // NOW_PLAYING_TEXT_CHANGED is not overwritten.
            if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                setTrackTitle(audioService.getTrackTitle());
                }

            int position = audioService.getPosition();
            String currentTime;

            // -1 means the service has no position yet, which shows as 0 and 0:00.
            if (position != -1)
                {
                seekBar.setProgress(position);

                currentTime = TimeFormatter.format(position);
                }
            else
                {
                seekBar.setProgress(0);
                currentTime = "0:00";
                }

            setCurrentTimeText(currentTime);

            String totalText = "0:00";
            int duration = audioService.getDuration();

            if (duration != -1)
                {
                totalText = TimeFormatter.format(duration);
                }

            setTotalTimeText(totalText);

            if (audioService.isPlaying())
                {
                seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        else
            {
            seekBar.setProgress(0);
            }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                // Only drags by the user seek, and only while the service plays this list. The
                // time text follows the thumb in both cases.
                if (fromUser && audioService != null)
                    {
                    if (isPlayingThisPlaylist())
                        {
                        audioService.seekTo(progress);
                        }

                    setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });

        updatePlayButtons(audioService.isPlaying());
        }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's private preferences.
     */
    private void savePlaybackState()
        {
        if (layoutManager != null)
            {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION comes back when no row is fully visible, for example with an empty list.
            // 0 is stored in that case.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
                {
                firstVisibleItemPosition = 0;
                }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
                {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                    {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleItemPosition);

                    if (playlist != null)
                        {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                        }

                    // commit writes synchronously before returning, on the calling thread.
                    editor.commit();
                    }
                }
            }
        }

    /**
     * Leaves the time text visible after stopping, because the blinker may have stopped during an
     * invisible phase.
     */
    private void stopBlinking()
        {
        if (blinker != null && currentTimeText != null)
            {
            blinker.stop();

            currentTimeText.setVisibility(View.VISIBLE);
            }
        }

    /**
     * SEQUENTIAL, and any value reaching the default, resets the shuffle icon and keeps the
     * inactive tint. SHUFFLE keeps the current icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
        {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
            {
            int color = inactiveColor;
            Drawable d;

            switch (mode)
                {
                default:
                case SEQUENTIAL:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(d);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
        {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
            {
            int color = inactiveColor;
            Drawable d;

            switch (mode)
                {
                default:
                case OFF:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    break;
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(d);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    color = activeColor;
                    break;
                }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Applies the mode to this playlist and to the service's list, stores its name, redraws the
     * indicator, and shows the message when one is given. Turning shuffle on reshuffles the local
     * list each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
        {
        if (playlist != null)
            {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                playlist.shuffle();
                }
            }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null)
            {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                // Without a local playlist the service list is always shuffled. With one, it is
                // shuffled only when isSameOrder reports that its order differs from the
                // just-shuffled local list.
                boolean differentPlaylist = playlist != null ?
                        !serviceList.isSameOrder(playlist) :
                        true;

                if (differentPlaylist)
                    {
                    serviceList.shuffle();
                    }
                }
            }

        updateShuffleIndicator(mode);

        // Only the mode name is stored, and getShuffleMode parses it back with valueOf.
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
                {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
                }
            }

        if (message != null && message.length() > 0)
            {
            showToast(message);
            }
        }

    /**
     * Pushes the mode to the service and to this playlist, stores its name, and redraws the
     * indicator. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
        {
        if (audioService != null)
            {
            audioService.setRepeatMode(mode);
            }

        if (playlist != null)
            {
            playlist.repeatMode = mode;
            }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
                {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
                }
            }

        if (message != null && message.length() > 0)
            {
            showToast(message);
            }
        }

    private Playlist.RepeatMode getRepeatMode()
        {
        // The stored preference wins, then the playlist, then the service.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
            {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
            }

        // The lookup above supplies "OFF" when no entry is stored, so these fallbacks run only
        // when no preferences object is available.
        if (mode == null)
            {
            if (playlist != null)
                {
                mode = playlist.repeatMode;
                }
            else
                if (audioService != null)
                    {
                    mode = audioService.getRepeatMode();
                    }
                else
                    {
                    mode = Playlist.RepeatMode.OFF;
                    }
            }

        return mode;
        }

    private Playlist.ShuffleMode getShuffleMode()
        {
        // The stored preference wins, then the playlist, then the service.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
            {
            String modeName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
            }

        // Same fallback order as getRepeatMode, with SEQUENTIAL as the default stored name.
        if (mode == null)
            {
            if (playlist != null)
                {
                mode = playlist.shuffleMode;
                }
            else
                if (audioService != null)
                    {
                    mode = audioService.getShuffleMode();
                    }
                else
                    {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
            }

        return mode;
        }

    /**
     * A named file kept apart from the per-activity preferences used by savePlaybackState and
     * refreshAdapter.
     */
    private SharedPreferences getAppPreferences()
        {
        return getSharedPreferences("com.lorvedex.maherzain.AudioActivity", Context.MODE_PRIVATE);
        }

    /**
     * Moves the playlist's current index, looks the item up through the adapter, and with a bound
     * service hands the list over and sends a play intent for that index. When the adapter gives
     * no item, nothing is sent.
     */
    private void playTrack(int index)
        {
        if (playlist != null)
            {
            playlist.setCurrentIndex(index);
            }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item == null)
            {
            return;
            }

        if (audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleText = null;

            // If the connection has dropped, the play intent doubles as the bind intent. Otherwise
            // the UI is refreshed at once.
            if (!serviceBound)
                {
                serviceBindRequested = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            else
                {
                updatePlayerUi();
                }
            }
        }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if (!"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                "com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action);
                }
            }
        }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's list, copy the
     * current modes onto it, merge the service's current track and refresh the rows and
     * indicators. LOADED also saves the list and refreshes the player UI, while EXPANDED hides the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context,
            Intent intent)
            {
            String action = intent.getAction();

            if ("com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // Evaluated before the list is replaced. It is true when the service is bound and
                // either holds no list or holds one isSameAs the old local list. For example, a
                // service on another screen's list gives false, so that list is not swapped out by
                // this flag.
                boolean updateAudioService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, so the new list takes the modes in effect
                // before it arrived.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio526209_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    mergeLoadedPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After merging, the list goes back to the manager to be saved.
                    savePlaylist();

                    if (updateAudioService)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }

                    updatePlayerUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                        if (blinker != null)
                            {
                            blinker.start();
                            }
                        }
                    }

                return;
                }

            // A failed load falls back to building the list from the resource arrays.
            if ("com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                expandPlaylist();

                return;
                }

            if ("com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // The same test as for PLAYLIST_LOADED, taken against the old local list. It
                // decides whether the service receives the expanded list.
                boolean reloadFromService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio526209_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    mergeLoadedPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reloadFromService)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }
                    }

                hideRefreshAction();

                return;
                }

            if (!"com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvedex.maherzain.Audio526209.PlaylistManager.broadcast.ERROR".equals(action))
                {
                String statusName = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS");

                if (statusName != null)
                    {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expansion error changes the UI, by hiding the refresh indicator.
                    switch (status)
                        {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;

                        default:
                            return;
                        }
                    }
                }
            }
        }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            }
        }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service plays this
     * screen's playlist. STATE_CHANGED maps each playback state onto the buttons, title, seek bar
     * and blinking, then redraws the rows. POSITION_CHANGED moves the bar and time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            // Ignore broadcasts about playlists other than ours.
            if (!isPlayingThisPlaylist())
                {
                return;
                }

            if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action))
                {
                String state = intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
                intent.getIntExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                    {
                    // Preparing shows the pause button, takes the title from the service and
                    // resets the time to 0:00 while the new track loads.
                    case Preparing:
                        {
                        if (audioService != null)
                            {
                            setTrackTitle(audioService.getTrackTitle());
                            }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            {
                            seekBar.setProgress(0);
                            }

                        setCurrentTimeText("0:00");
                        break;
                        }
                    case Stopped:
                        {
                        if (seekBar == null)
                            {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                        if (seekBar != null)
                            {
                            seekBar.setProgress(0);
                            }

                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        stopBlinking();

                        // On stop, a real title is cleared to empty, while the no_track
                        // placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                            setTrackTitle("");
                            }

                        break;
                        }
                    case Playing:
                        {
                        updatePlayerUi();

                        updatePlayButtons(true);

                        stopBlinking();

                        break;
                        }
                    // Paused shows the play button and starts the time text blinking until the
                    // next Preparing, Stopped or Playing state.
                    case Paused:
                        {
                        updatePlayButtons(false);

                        if (blinker != null)
                            {
                            blinker.start();
                            }

                        break;
                        }
                    default:
                        break;
                    }

                // Every state change, including states handled by no case, rebinds all rows.
                RecyclerView.Adapter tla = recyclerView.getAdapter();

                if (tla != null)
                    {
                    tla.notifyDataSetChanged();
                    }

                return;
                }

            // Carries the new position, which defaults to 0, and is ignored until the seek bar
            // exists.
            if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null)
                    {
                    int seekPosition = intent.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                return;
                }

            if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                String nowPlayingText = intent.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and a real title is showing, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                    nowPlayingText = getString(R.string.no_track);
                    }
                else
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                        nowPlayingText = "";
                        }

                setTrackTitle(nowPlayingText);

                return;
                }

            if (!"com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvedex.maherzain.broadcast.ERROR".equals(action))
                {
                String errorMessage = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    {
                    setTrackTitle(errorMessage);
                    }
                }
            }
        }

    /**
     * Runs in the background after the cache service connects. It reconciles each playlist entry's
     * cache record with the files on disk, the network settings and what the service is playing.
     * onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask
        extends AsyncTask
        {
        /**
         * Set by the cache connection before execute. All playlist, service and cache access goes
         * through it.
         */
        Audio526209 activity;

        @Override
        protected Object doInBackground(Object[] params)
            {
            boolean needsUpdate = false;

            // Bring the cache states in line with the files on disk and the current playback.
            if (activity.playlist != null && activity.audioCacheService != null)
                {
                // Both network switches are read once per run and apply to every entry.
                boolean cacheUsable = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadEnabled();

                if (activity.audioService != null)
                    {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, entries are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // isCancelled is checked before each entry, so cancelling from onStop stops
                    // the loop between entries, while the current entry still finishes.
                    for (int position = 0, count = activity.playlist.size();
                            position < count && !isCancelled();
                            ++position)
                        {
                        AudioItem item = activity.playlist.getItem(position);

                        if (item != null)
                            {
                            String uri = item.uri;
                            boolean match = item.isSame(currentItem);

                            if (activity.audioCacheService.contains(uri))
                                {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned entry whose file is missing, or whose cache cannot be
                                // used now, is unpinned. A downloaded entry that is not pinned
                                // gets pinned when its file exists, and otherwise drops back to
                                // READY.
                                if (cacheItem.downloaded)
                                    {
                                    // Example: with the cache reported unusable, a downloaded
                                    // entry is unpinned even if its file exists, and needsUpdate
                                    // becomes true.
                                    if (!(cacheUsable && activity.cacheFileExists(cacheItem.path)))
                                        {
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        needsUpdate = true;
                                        }
                                    }
                                else
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                        if (cacheUsable && activity.cacheFileExists(cacheItem.path))
                                            {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                            }
                                        else
                                            {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                                            }

                                        needsUpdate = true;
                                        }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when downloads are allowed and
                                // the track is playable and not live. Entries marked PLAYING or
                                // STREAMING that are not the service's current item on this list
                                // are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                    {
                                    if (item.isPlayable() && !item.source.isLive())
                                        {
                                        activity.audioCacheService.startDownload(item.uri);
                                        }
                                    }
                                else
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!playingThisPlaylist || !match))
                                        {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                        needsUpdate = true;
                                        }
                                }

                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && match)
                                {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying())
                                    {
                                    if (activity.audioService.isStreaming())
                                        {
                                        state = CacheItem.CacheState.STREAMING;
                                        }
                                    else
                                        {
                                        state = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                else
                                    {
                                    // A service that is neither playing nor paused leaves the
                                    // entry's state untouched and moves on to the next entry.
                                    if (!activity.audioService.isPaused())
                                        {
                                        continue;
                                        }

                                    state = CacheItem.CacheState.PAUSED;
                                    }

                                activity.audioCacheService.setItemStatus(uri, state);

                                needsUpdate = true;
                                }
                            }
                        }
                    }
                else
                    {
                    // Without a bound audio service only the pinning checks run, and no playback
                    // state is written.
                    for (int position = 0, count = activity.playlist.size();
                            position < count && !isCancelled();
                            ++position)
                        {
                        AudioItem item = activity.playlist.getItem(position);

                        if (item != null)
                            {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri))
                                {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Only records that disagree are changed. A pinned entry with a
                                // usable file is skipped, and an unpinned entry is examined only
                                // when its state is DOWNLOADED.
                                if (cacheItem.downloaded)
                                    {
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.path))
                                        {
                                        continue;
                                        }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                else
                                    {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        {
                                        continue;
                                        }

                                    if (cacheUsable && activity.cacheFileExists(cacheItem.path))
                                        {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                    else
                                        {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                                        }
                                    }

                                needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            else
                if (activity.playlist != null)
                    {
                    AudioCacheService cacheService = activity.audioCacheService;
                    }

            // The flag is boxed for the raw AsyncTask signature and unboxed in onPostExecute.
            return new Boolean(needsUpdate);
            }

        @Override
        protected void onCancelled()
            {
            }

        @Override
        protected void onPostExecute(Object result)
            {
            Boolean needsUpdate = (Boolean) result;

            // Nothing is redrawn after cancellation, when no entry changed, or when the recycler
            // is gone.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null)
                {
                RecyclerView.Adapter tla = activity.recyclerView.getAdapter();

                if (tla != null)
                    {
                    tla.notifyDataSetChanged();
                    }
                }
            }
        }

    /**
     * The no-metadata path of showTrackInfo as a Runnable. It removes the progress dialog, clears
     * the fetch state, fills the title and description with the other fields empty, and shows
     * dialog 2.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio526209 outer;
        final AudioItem item;

        ShowTrackInfoRunnable(final Audio526209 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            this.outer.infoTask = null;
            this.outer.gettingTrackInfo = null;

            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;

            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;

            this.outer.showDialog(2);
        }
    }

    /**
     * Receives the result of AssetMetadataTask or StreamMetadataTask. It removes the progress
     * dialog and shows dialog 2 with the item's title and description, plus artist, album and year
     * taken from the result.
     */
    static final class TrackInfoLoadedCallback implements ResultProcessor<BookInfo> {
        final Audio526209 outer;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio526209 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(BookInfo trackInfo) {
            outer.removeDialog(3);

            this.outer.infoTask = null;

            this.outer.trackInfoTitle = this.item.title;
            // A null result still opens the dialog. The artist, album and year sections are then
            // hidden because their fields are empty.
            if (trackInfo != null) {
                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoYear = trackInfo.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;

            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;

            this.outer.gettingTrackInfo = null;

            this.outer.showDialog(2);
        }
    }
    }
