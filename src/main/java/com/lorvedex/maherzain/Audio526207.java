/*
 * Runs a screen that lists one playlist of tracks. Playback goes through a bound AudioService and
 * download caching through a bound AudioCacheService. The transport bar, seek bar and mode icons
 * follow the service's local broadcasts. The playlist is built directly from resource arrays; when
 * it is expandable, Audio526207_PlaylistManager loads or expands it in the background and
 * PlaylistManagerReceiver applies the result broadcasts. onStart binds both services and registers
 * the receivers, and onStop saves, cancels cache syncing, unbinds and unregisters. Track menus set
 * sounds after a write-settings then storage permission chain, manage cache entries and open a
 * track-info dialog filled by background fetch tasks.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshAdapter gets this activity as its click and menu listener. Row taps
 * reach onTrackClick, long-press menus are built by onCreateTrackMenu, and the chosen entries come
 * back through onContextItemSelected.
 */
public class Audio526207 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    private static boolean enabled = true;

    /**
     * Both are created in onCreate. savePlaylistState records the first completely visible row
     * through layoutManager, and refreshAdapter scrolls back to it.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the toolbar refresh action; it stays null until onCreateOptionsMenu runs, or
     * for good when needRefreshAction is false. showProgress remembers that an animation was asked
     * for while refreshItem was null, so onCreateOptionsMenu can start it once the item exists. It
     * is also kept in instance state.
     */
    private MenuItem refreshItem;
    private boolean showProgress;

    /**
     * serviceConnected is true only between the audio binding's connect callback and onStop or a
     * disconnect. bindRequested stops onStart and playTrack from issuing a second bindService
     * while one is still pending.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Turns true only when the cache connection callback fires; onStop unbinds the cache service
     * only in that case.
     */
    private boolean cacheBound;
    private CacheServiceBinding pendingConnection;
    /**
     * A new task is started each time the cache service connects and cancelled in onStop, so its
     * worker loop stops reading the services once the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * audioService is set on connect and cleared only in onDestroy; audioCacheService is never
     * reset once set. Both keep their value after onStop unbinds, so most code tests them for null
     * instead of reading the connection flags.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Kept in instance state. It decides whether onCreate loads asynchronously or builds from
     * resources, whether onStop saves through the manager, and whether onRestart reloads.
     */
    private boolean playlistExpandable;               // True if the playlist can be expanded.
    /**
     * The activity's current playlist, which may be the very instance the service holds.
     * onServiceConnected adopts the service's list when it isSameAs this one, so later index
     * changes are then shared by both.
     */
    private Playlist playlist;

    /**
     * The setters and refreshPlayerUi look these views up lazily. onStop clears trackTitleView and
     * seekBar so that the next lookup finds the current views.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so quick mode toggles replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The last text given to setTrackTitle, kept in instance state. The receivers compare it with
     * the no_track string to decide whether to clear or replace the title.
     */
    private String statusText;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop. A
     * null field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
     * Whichever of onServiceConnected or refreshAdapter first has both a playlist and the service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started the first time both a playlist and the service are available,
     * and both consumers reset it. onCreate starts it as false.
     */
    private boolean needsAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean wasRetained;
    /**
     * Reloaded from PodcastPreferences in each onStart. Only DOWNLOAD_FIRST adds the download
     * entries to a remote track's menu.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
     * under the material theme.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means the color has not been looked up yet. onCreate fills it from AppInfo, and the share
     * fallbacks pass it to AppInfo.getTitle.
     */
    int accentColor = -1;
    /**
     * The toolbar swatch background, painted onto the music controls bar by onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Inflated when the track-info dialog is created, filled by onPrepareDialog, and read by
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Whether the toolbar keeps a refresh action. It is true for expandable playlists and is kept
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * State of the track-info dialog. showingTrackInfo is true while the info dialog is open, and
     * the trackInfo strings are what onPrepareDialog shows. All of them go into saved instance
     * state, so a recreated activity can rebuild the same dialog at the same scroll offset.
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
     * pendingItem is the track whose info is being fetched, and pendingTask is the running fetch.
     * Cancelling the progress dialog, or onDestroy, cancels the task. A saved pendingItem tells
     * onCreate that a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * shouldFetchMetadata compares live URLs against this value to skip a fetch. It is volatile,
     * so a value written on one thread is seen on others, and it is kept in instance state.
     */
    volatile String lastBadHtml;

    /**
     * When true the share action is forced into the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    /**
     * Binding callbacks for AudioService. onStart and playTrack bind with this connection, and
     * onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceReference and can still be
            // null here, so each later step tests audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            // The seek bar, times and buttons are refreshed before the playlist handover, so they
            // show what the service is already doing. A paused track of this playlist gets a
            // blinking elapsed time, as the Paused broadcast would give it.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // There are three cases. If the service holds a non-empty list matching ours, we adopt
            // its instance so both share one current index. If it holds nothing or an empty list,
            // ours is handed over. If it holds a different non-empty list, both are left alone and
            // the other playback is not replaced.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Adopting the service's list keeps its order and position. startIndex is
                        // reset and auto play is turned off, so the handover by itself starts
                        // nothing.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over needsAutoPlay. Both flags are
                // cleared so that a later reconnect does not start playback again. Neither runs
                // without a playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes once the service is
            // known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceConnected = false;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities treated as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // ---------------------------------------
    // Constants
    private static String getEventKey() {
        // Yields "audio_event": the lower-cased type name with an _event suffix.
        return "Audio".toLowerCase() + "_event";
    }

    // ---------------------------------------
    // Activity overrides

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes here are the MENU_* type that requestWriteAndSet, or its rationale dialog,
        // passed to requestPermissions. MENU_RINGTONE, MENU_NOTIFICATION_SOUND and
        // MENU_ALARM_SOUND equal the PERMISSION_REQUEST_* codes 1, 2 and 3. For example, choosing
        // Alarm sound without storage access requests with code 3, and a grant here then sets the
        // alarm from pendingTrackIndex.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // Each request made by this activity asks for the storage permission alone, so the
                // first result decides.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes passed to super, so a stale
        // track index cannot be reused later by onActivityResult.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Switches for the track menu's sound and share entries. Both onCreateTrackMenu and
     * onContextItemSelected test them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Track menu items carry the action as their group id and the track index as their item id, as
     * added by onCreateTrackMenu. For example, Share on the fifth row arrives with group
     * MENU_SHARE and id 4. Each handled group returns true even when disabled or when nothing
     * could be done, so the event stops here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        // An item id of -1 means the menu does not belong to a track.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int category = item.getGroupId();
        switch (category) {
            case MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    // Changing sounds needs the system write-settings grant first on API 23 and
                    // later. Without it, the user is sent to the settings screen and
                    // onActivityResult resumes the request. With it, requestWriteAndSet goes on to
                    // the storage permission.
                    if (canWriteSettings()) {
                        requestWriteAndSet(MENU_RINGTONE, index);
                    } else {
                        requestSettingsPermission(MENU_RINGTONE, index);
                    }
                }
                return true;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(MENU_NOTIFICATION_SOUND, index);
                    } else {
                        requestSettingsPermission(MENU_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            }
            case MENU_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(MENU_ALARM_SOUND, index);
                    } else {
                        requestSettingsPermission(MENU_ALARM_SOUND, index);
                    }
                }
                return true;
            }
            case MENU_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    // The text starts empty, and an intent is built only when the selected item
                    // exists. A missing item or a missing playlist ends in a toast and no share
                    // sheet.
                    String text = "";
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppInfo.getTitle(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            // Playing from the menu goes through the same path as tapping the row.
            case MENU_PLAY: {
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_PAUSE: {
                // Pause and stop act only when the service holds this playlist and the index is
                // valid. The intent then pauses or stops whatever the service is playing, not a
                // chosen track.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                return true;
            }
            case MENU_STOP: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case MENU_RESET: {     // Reset a file that was partially played.
                // When this playlist is the service's, the playback position goes back to 0 and
                // the stored progress is cleared. Otherwise only the stored progress is cleared,
                // and only if the cache service is bound. The list is redrawn only when one of
                // these happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean doUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        doUpdate = true;
                    } else if (audioCacheService != null) {    // This audio item is not current.
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter oldAdapter = recycler.getAdapter();
                        if (oldAdapter != null) {
                            oldAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_CACHE: {      // Cache an item.
                // Only playable, non-live items are downloaded. The play intent is wrapped in a
                // PendingIntent handed to the cache service for when playback may start. A second
                // PendingIntent inside it lets AudioService reload this playlist from its JSON
                // file.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        // Fresh request codes keep each PendingIntent distinct. With flag 0, the
                        // system hands back an existing PendingIntent whose request code and
                        // intent match, ignoring extras, so a reused code could carry an older
                        // track's extras.
                        int requestCode = IdGenerator.next();

                        // The local copy pins the playlist that the intents describe.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        // Intent for AudioService to start playback once the download allows it.
                        Intent cacheIntent;
                        cacheIntent = new Intent("com.lorvedex.maherzain.audio.action.PLAY", null, this,
                                AudioService.class);
                        cacheIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", index);
                        cacheIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            cacheIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID", playlist.id);
                        }
                        cacheIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526207_PlaylistManager.getActionPrefix());
                        // The title extra is added only when non-empty.
                        if (title != null && !title.isEmpty()) {
                            cacheIntent.putExtra("com.lorvedex.maherzain.extra.TITLE", title);
                        }

                        // Lets AudioService load the playlist when playback starts.
                        Intent loadIntent = Audio526207_PlaylistManager.createLoadIntent(this, "Audio526207_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, loadRequestCode, loadIntent, 0
                        );
                        cacheIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, cacheIntent, 0);
                        // A null PendingIntent shows an error toast and no download is started.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {    // If we have a service binding established.
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a binding, the cache service is started with a DOWNLOAD
                                // action carrying the uri, the autoplay flag and the same
                                // PendingIntent.
                                cacheIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.lorvedex.maherzain.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                        return true;
                    }
                }
                return true;
            }
            // Queues a download with no playback afterwards, under the same playable and non-live
            // rule as MENU_CACHE.
            case MENU_CACHE_QUEUE: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {    // If we have a service binding established.
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent;
                            cacheIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            case MENU_NO_CACHE:      // Stop caching this item.
                // Cancelling needs the bound cache service; without it nothing is sent.
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case MENU_DELETE_CACHED:    // Delete an item from the cache.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {    // If we have a service binding established.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {    // Try to reach the service.
                            Intent cacheIntent;
                            cacheIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            case MENU_TRACK_INFO:
                if ((playlist != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads pendingItem to choose and start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, appends the uri for items that
     * show it, and wraps the result in the listening_to string. For title T, artist A and year Y
     * the name is "T (A, Y)"; with only album B it is "T (B)". Without a title the uri alone is
     * used, and a null item gives an empty name in the template.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String s;
                nowPlayingText = audioItem.title;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    if (hasArtist) {
                        nowPlayingText += " (" + audioItem.artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            s = nowPlayingText + ", ";
                            nowPlayingText = s + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += " (" + audioItem.album;
                        if (hasYear) {
                            s = nowPlayingText + ", ";
                            nowPlayingText = s + audioItem.year;
                        }
                    } else if (hasYear) {
                        s = nowPlayingText + " (";
                        nowPlayingText = s + audioItem.year;
                    } else {
                        nowPlayingText += " (";
                    }
                    nowPlayingText += ")";
                }
                // The uri is only added for an item that shows it, and only when a title was present,
                // since this block is reached only with a title.
                if (audioItem.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second stage of setting a sound. It stores the action and track as pending state, then
     * checks the storage permission. If the permission is missing, it returns after either a
     * rationale dialog or a direct request, and onRequestPermissionsResult finishes the job using
     * the type as request code. If the permission is granted, the sound is set at once and the
     * pending state cleared.
     */
    private void requestWriteAndSet(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // Do we have the necessary permission?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog comes first, and
            // only its OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK requests with pendingRequestCode, which still holds this
                                    // call's type.
                                    case DialogInterface.BUTTON_POSITIVE: { // OK
                                        // Request permissions.
                                        ActivityCompat
                                                .requestPermissions(Audio526207.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        }, pendingRequestCode);
                                        break;
                                    }
                                    // Any other button drops the pending request, just as
                                    // cancelling the dialog does.
                                    default:    // No
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // Request permissions.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, type);
            return;
        }
        // Maps the menu group to its RingtoneManager type; any other value sets nothing.
        switch (type) {
            case MENU_RINGTONE:
                sendSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION_SOUND:
                sendSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM_SOUND:
                sendSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the transport bar and mode icons that onCreate registered. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            // Play hands this playlist to the service and plays its current index, or 0 when there
            // is no playlist. Nothing happens before the service is bound.
            if (viewId == R.id.play) {
                if ((audioService != null)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if ((audioService != null)) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if ((audioService != null)) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // If the service holds this playlist, it moves tracks itself. Otherwise only the
                // local cursor moves and the list is redrawn to mark the new current row. With no
                // playlist, an error toast appears.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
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
     * Builds the screen, restores track-info and toolbar state, then either starts an asynchronous
     * playlist load or builds the playlist directly. Services are not bound here; onStart does
     * that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526207_activity_title);

        // The music controls are inflated into the stub. NO_ID as the inflated id keeps whatever
        // id the layout gives its root.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached. Each control that is found gets this activity as its
        // click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton stop = (ImageButton) findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means the accent color has not been looked up yet.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A saved pendingItem also counts as fetching, so in that case the reload below also
            // gets a max age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_KEY);
            // A saved status goes straight to the title view, so the last title shows before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean(REFRESH_ICONOID_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        } else {
            gettingTrackInfo = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no automatic play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // If the playlist manager is idle, an expandable playlist is loaded from its JSON file
        // with a one-day max age, or 0 while a track-info dialog is open or being fetched. A fixed
        // playlist is built here from the resource arrays and shown at once. If the manager is
        // busy, its broadcast delivers the playlist later, and only the flags and the refresh
        // animation are set here.
        if (!Audio526207_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio526207_track_types, R.array.Audio526207_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? ONE_DAY_IN_MS : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio526207/playlist_967063_245788_526207";
                expander = expander.withResources(this,
                        R.array.Audio526207_track_files,
                        R.array.Audio526207_track_titles,
                        R.array.Audio526207_track_descriptions,
                        R.array.Audio526207_track_types);
                // Modes come from preferences, so a freshly built list starts with the user's last
                // choices.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio526207_track_types, R.array.Audio526207_track_files);
            }
            if (Audio526207_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // This sets the volume rocker to control the media stream while our activity is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded in displayRotation, which stays -1 when no display is
        // returned.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }


    /**
     * Off the UI thread, reconciles the cache service's records with the files on disk and with
     * what the service is playing, then redraws the list if anything changed. activity must be set
     * before execute, as the cache connection does; the worker reads the activity's fields
     * directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio526207 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Go through the cache and the playlist and make sure cache items match playlist items.
            boolean doUpdate = false;

            // Nothing is done unless both a playlist and the cache service are present; the result
            // is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, nothing counts as cached. Every downloaded flag is
                // cleared and DOWNLOADED entries fall back to READY.
                boolean manageCache = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isDownloadEnabled();

                if (activity.audioService != null) {    // If service is available.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item matches none of
                    // ours, so no row is treated as current.
                    AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSame(serviceItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as downloaded whose file is gone loses the
                                // flag. A DOWNLOADED record without the flag gains it if the file
                                // exists, or otherwise drops back to READY. For example, a
                                // DOWNLOADED entry whose file was deleted ends as READY, and the
                                // list is redrawn.
                                if (cacheItem.downloaded) {
                                    boolean isStillCached = manageCache && activity.isCached(cacheItem.path);
                                    if (!isStillCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        doUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isStillCached = manageCache && activity.isCached(cacheItem.path);
                                    if (isStillCached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    doUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items are started, but only while
                                // they are still playable and not live. A PLAYING or STREAMING
                                // record that is not the service's current item becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Make sure playlistItem is still cacheable.
                                    if (playlistItem.isPlayable() && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.startDownload(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the record untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    service = activity.audioCacheService;
                                    newStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                } else {    // Skip this item.
                                    continue;
                                }
                                service.setItemStatus(uri, newStatus);
                                doUpdate = true;
                            }
                        }
                    }
                } else {    // No audio service available.
                    // Without the service, only the file checks run and no playback status is
                    // changed. Entries that need no change skip the update flag.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isStillCached = manageCache && activity.isCached(cacheItem.path);
                                    if (isStillCached) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isStillCached = manageCache && activity.isCached(cacheItem.path);
                                    if (isStillCached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                                    }
                                } else {
                                    continue;
                                }
                                doUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether a redraw is needed.
            return new Boolean(doUpdate);
        }

        @Override
        protected final void onCancelled() {
            // No extra processing required when this task is cancelled.
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not touch the list, even if its loop changed records.
            Boolean doUpdate = (Boolean) result;
            if (!isCancelled() && doUpdate && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Takes activeColor from the swatch foreground, or, for -1, from the toolbar theme's text
     * color, and derives inactiveColor from the theme. Transport buttons and time labels get
     * activeColor, while the shuffle and repeat icons start with inactiveColor until their update
     * methods recolor them by mode. With -1 and no toolbar theme, activeColor keeps its previous
     * value.
     */
    private void applyToolbarColors(int swatch) {
        int highlightColor = swatch;
        if (swatch == -1) {
            int toolbarThemeAttributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttributeId != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeAttributeId));
                activeColor = highlightColor;
            }
        } else {
            activeColor = highlightColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme supplies a dimmed variant.
        inactiveColor = activeColor;
        int toolbarThemeAttributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttributeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeAttributeId), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls bar background as it is. Foreground colors are
     * applied either way, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Final checks before SetRingtoneService takes over the track. External storage must be
     * mounted, live streams are refused, and a ringtone needs a phone radio; each failure shows a
     * toast. Otherwise the item, the playlist folder and the RingtoneManager type are sent to the
     * service.
     */
    private void sendSetRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, this.getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audio = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                String error = null;
                if (audio != null) {
                    if (audio.source.isLive()) {
                        error =
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getSoundTypeName(ringtoneType));
                    } else if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        error =
                                this.getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ---------------------------------------
    // Method declarations

    private void loadPlaylist(long maxAge) {
        // Start playlist loading.
        final Intent loadIntent = new Intent("com.lorvedex.maherzain.Audio526207.PlaylistManager.action.LOAD",
                null, this, Audio526207_PlaylistManager.class);
        // The manager reads Audio526207_playlist.json. Callers pass ONE_DAY_IN_MS or 0 as the max
        // age, and the outcome arrives as a LOADED or NOT_LOADED broadcast.
        loadIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526207_playlist.json");
        loadIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Looks up the elapsed-time view on first use. If the layout lacks it, the call does nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundTypeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeResId = R.string.alarm_sound;
                break;
            default:
                throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
        }
        String soundTypeString = getString(soundTypeResId);
        return soundTypeString;
    }

    /**
     * Applies the mode to the local playlist and to the service's, reshuffling when shuffle is
     * turned on. It then redraws the icon, stores the mode under PREF_PLAYLIST_MODE and shows the
     * message if one is given. When both refer to the same instance, the local shuffle already
     * makes the orders match, so the list is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlayList = null;
        if (audioService != null) {
            servicePlayList = audioService.getPlaylist();
        }
        if (servicePlayList != null) {
            servicePlayList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Keep the activity's shuffled order if the service already has the same tracks.
                boolean doShuffle = playlist == null || !servicePlayList.isSameOrder(playlist);
                if (doShuffle) {
                    servicePlayList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                // commit blocks until the write to storage finishes.
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Named preferences holding the modes. They are separate from the activity-private file that
     * savePlaylistState and refreshAdapter use for the scroll row and track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorvedex.maherzain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the which argument.
     * Dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only recolors the current drawable with activeColor. SEQUENTIAL and any other mode
     * reset the shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            switch (newMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this playlist;
     * otherwise play shows. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {       // If the play button is not set up yet.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {       // If the pause button is not set up yet.
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasCellular() {
        // Devices without a phone radio report PHONE_TYPE_NONE; the ringtone entry is then left
        // out of the menu and sendSetRingtone refuses it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||  // Default to true if we can't get TelephonyManager.
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Marks index as current in the local playlist even without a service. If the adapter has that
     * item and the service exists, it hands over the playlist and sends a play intent with the
     * index. If the service is not bound yet, the same intent binds it; otherwise the player UI
     * refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing trackTitleView makes refreshPlayerUi set the title again instead of keeping
            // the old one.
            trackTitleView = null;
            if (!serviceConnected) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }


    /**
     * False for a null or empty path, and false whenever the cache service is unbound, even if the
     * file exists.
     */
    private boolean isCached(String filePath) {
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(filePath).exists();
    }

    // True unless the URL is the last one that returned a bad 7.html page.
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever the playback state.
     * False while the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the icon, stores the mode
     * under PREF_REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * The colors the icons and labels use. applyToolbarColors replaces both when the screen is
     * created and when a swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * OFF uses the plain repeat icon in inactiveColor. ONE_TRACK switches to the repeat-one icon,
     * and ALL_TRACKS keeps the plain icon; both use activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The stored preference wins, with SEQUENTIAL when nothing is stored. The playlist and the
     * service are consulted only when preferences are unavailable. valueOf throws for a stored
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, using PREF_REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Records the first fully visible row (0 when there is none), plus the playlist's playback
     * state and current index, in activity-private preferences. refreshAdapter scrolls back to
     * listIndex. Runs from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == ListView.INVALID_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    // Gives the service the new playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new list is simply handed over. Otherwise the current
        // track is matched only when the service does not already hold the playlist field. A
        // service playing an unrelated list is left untouched and is not given the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The comparison is bracketed by verifyState before isSameInstance and isSameAs are
                // called.
                Playlist.verifyState();
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to match the track by index.
                    int newTrackIndex = serviceList.getCurrentIndex();
                    // The first guess is the service list's current index, used when the item
                    // there is the service's current item. Otherwise the item is searched for in
                    // the new list, then its uri. For example, if the playing item sits at index 5
                    // in the new list, indexOf returns 5 and that index becomes current.
                    if ((newTrackIndex == -1) ||
                            !AudioItem.areSame(serviceList.getItem(newTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Try to match the track by item, then by URI.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newTrackIndex = newPlaylist.indexOf(audioItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {    // No match.
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new list inherits the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex goes back to 0, as in every other handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * current one, reapply the stored modes and pass the list to the service. NOT_LOADED starts an
     * expansion from resources. ERROR stops the refresh animation only for expanding errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String STATUS_PARAM_NAME = "com.lorvedex.maherzain.PlaylistManager.extra.STATUS";
            // Whether the service should receive the new list is decided against the old playlist,
            // before the field is replaced.
            if ("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded successfully.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio526207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded list is saved again through the manager. Expanded lists are not,
                    // because the expand request already asked for saving after expanding.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused track of this playlist gets the blinking elapsed time here too.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded and saved.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio526207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager has no playlist to give.
                stopRefreshAnimation();
            } else if ("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra(STATUS_PARAM_NAME);
                if (statusText != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void savePlaylist() {
        // Save the playlist.
        final Intent saveIntent = new Intent("com.lorvedex.maherzain.Audio526207.PlaylistManager.action.SAVE",
                null, this, Audio526207_PlaylistManager.class);
        // The intent carries only the file name, so the list to save is passed through
        // setCurrentPlaylist before the service starts.
        saveIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526207_playlist.json");
        Audio526207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // Start playlist expansion and saving.
        final Intent expandIntent = new Intent("com.lorvedex.maherzain.Audio526207.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio526207_PlaylistManager.class);
        // The manager is seeded with a list built from the key, modes and owner alone, while the
        // resource ids travel in the intent. The refresh animation then runs until EXPANDED or an
        // expanding ERROR arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio526207/playlist_967063_245788_526207";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio526207_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio526207_track_files);
        expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio526207_track_titles);
        expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio526207_track_descriptions);
        expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio526207_track_types);
        expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526207_playlist.json");
        expandIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Before the menu exists there is no refreshItem, so showProgress records the request and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        showProgress = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Always clears showProgress, so a recreated menu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showProgress = false;
    }

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Before API 23 the write-settings grant does not exist and counts as given.
     */
    private boolean canWriteSettings() {
        boolean permitted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        } else {
            permitted = true;
        }
        return permitted;
    }

    /**
     * First stage when write-settings is missing. It stores the action and track, then asks for
     * confirmation. OK opens the system screen for this package with request code 50, which
     * onActivityResult matches; any other answer, or a cancel, clears the pending state.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;


        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: { // OK
                                // Launch the settings activity.
                                Intent settingsIntent = new
                                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.lorvedex.maherzain"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            default:    // on cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the settings screen, the grant is checked again. If it was given and both
        // pending values are set, requestWriteAndSet continues to the storage check; if not, the
        // pending state is dropped. super is called for every code.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestWriteAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Permission denied.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

/**
 * Creates the adapter on the first call, or points the existing one at the new playlist, then
 * scrolls to the saved row. Once both playlist and service exist, it handles pending auto play.
 * The intent's track plays only if the service is stopped, or paused on a different playlist, so
 * other playback is not replaced, and the index is dropped either way. The needsAutoPlay path
 * plays track 0 under the same rule.
 */
private void refreshAdapter() {
    if (recycler == null) {
        return;
    }
    RecyclerView.Adapter currentAdapter = recycler.getAdapter();
    if (currentAdapter == null) {
        TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526207);
        recycler.setAdapter(adapter);
    } else {
        TrackListAdapter adapter = (TrackListAdapter) currentAdapter;
        if(adapter !=null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
        // listIndex defaults to 0 when no row was saved.
        final int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }
    if ((playlist != null) && (audioService != null)) {
        if (autoPlayTrack >= 0) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!needsAutoPlay) {
            return;
        } else {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrack(0);
            }
        }
        needsAutoPlay = false;
    }
}

    /**
     * Updates the transport bar from service broadcasts, ignoring all of them while the service
     * holds some other playlist. Every state change also redraws the list so that row states
     * follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action)) {
                    // The state name must be a PlaybackState constant, or valueOf throws.
                    String stateName = intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
                    intent.getIntExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Stopped empties the title unless it already reads no_track.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing shows the new title, switches to the pause button, and rewinds
                        // the seek bar and time to 0:00 before any position arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Playing refreshes the whole player UI, which can schedule the
                        // once-a-second progress updates again.
                        case Playing: {
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        }
                        // Paused shows the play button and starts the blinking elapsed time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action)) {

                    // Positions go to the seek bar as they arrive and are formatted by
                    // TimeFormatter for the label. Updates are skipped until the seek bar has been
                    // looked up.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, non-empty text is
                    // replaced by an empty title unless no_track is currently showing.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message.
                    String errorMessage = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * For expandable playlists only: refreshes ads, then reads the manager's last status. EXPANDED
     * starts a new expansion and SAVED reloads; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio526207_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // ONE_DAY_IN_MS is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMilliseconds = ONE_DAY_IN_MS;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    // ---------------------------------------
    // Constants

    private static final long ONE_DAY_IN_MS = 86400000L;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Does nothing while blinkTimer is null.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Stop the blink timer and leave the time visible.
        if ((blinkTimer != null)) {
            // The timer is stopped only once currentTimeView has been looked up. The view is then
            // forced visible in case the last tick hid it.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Group ids for the track menu: onCreateTrackMenu adds items under them and
     * onContextItemSelected switches on them. The first three also serve as permission request
     * codes and equal PERMISSION_REQUEST_RINGTONE, PERMISSION_REQUEST_NOTIFICATION and
     * PERMISSION_REQUEST_ALARM.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE = 11;
    private static final int MENU_CACHE_QUEUE = 12;
    private static final int MENU_NO_CACHE = 13;

    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_CACHED = 19;
    /**
     * Inflates the options menu and either forces share into the toolbar or removes it. Refresh is
     * kept only when needRefreshAction is true, and a pending animation is then replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshAnimation();
            }
        } else {    // If we don't need it, we don't have it.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. ONE_TRACK and
     * ALL_TRACKS map to their own items, and anything else maps to repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Items reported as not handled, including the shuffle choices, also
     * go to super. The result is false only when super declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Repeat choices need a playlist; without one they fall through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                Intent shareIntent;
                // With a loaded track, the text is the service's title (unless it is empty or
                // no_track), plus the uri for items that show it. Otherwise the playlist's current
                // item is described, and an empty result falls back to the app title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showsUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the player area from the service, using the seek bar as anchor; nothing happens if
     * the layout has no seek bar. While the service holds this playlist, the bar is enabled and
     * filled from position and duration, each shown as 0:00 when it is -1. Otherwise everything
     * resets to the no_track state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThisPlaylist = (audioService != null) && isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set if the view was not looked up yet, or if the current status
                    // is unset or no_track, so a title already set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    } else if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String positionString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTime(positionString);

                    int duration = audioService.getDuration();
                    String durationString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(durationString);

                    // While the service is playing, progressUpdater is scheduled to run after 1000
                    // ms on the seek bar's queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist. The
                // elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int currentPosition, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(currentPosition);
                            }
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String timeString) {
        // Looks up the total-time view on first use.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * blinkVisible is the visibility the next tick applies, and each run flips it. The runnable
     * skips ticks until currentTimeView exists.
     */
    private boolean blinkVisible = false;
    // Toggles the visibility of the current time on each tick.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created together with the activity, so its posts run on the main thread.
     * showShoutcastTrackInfo and onPrepareDialog use it for dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the bar and label from the service's position and reposts itself every 1000 ms while
     * the service is playing. Once playback stops, it stops rescheduling. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String timeString;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The scroll row and current track are saved whenever the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        wasRetained = false;
    }

    /**
     * The screen rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * Preference keys in the getPrefs file that hold the enum names of the repeat and shuffle
     * modes.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Adds one item per allowed action, with the action as group id and the track index as item
     * id, which onContextItemSelected decodes. Track info needs a real item, and the ringtone
     * entry also needs a phone radio. The four download entries appear only for remote items when
     * playerType is DOWNLOAD_FIRST. Invalid indexes get no items.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellular()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Remote tracks can be downloaded into the cache when the player type asks for it.
            if (audioItem != null && playerType == PlayerType.DOWNLOAD_FIRST && audioItem.source == AudioItem.Source.REMOTE) {
                menu.add(MENU_CACHE, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_CACHE_QUEUE, index, 0, R.string.audio_context_menu_download);
                menu.add(MENU_NO_CACHE, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE_CACHED, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The key for lastBadHtml in saved state. The dialog ids go to showDialog, and MENU_TRACK_INFO
     * is the group id of the track-info entry.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int MENU_TRACK_INFO = 6;

    /**
     * Fills the track-info fields for a live stream. With metadata other than StreamInfo.none(),
     * the title gains the stream title after a blank line: for item title R and stream title S it
     * reads R, two line separators, then S. A five-line block then shows online status, current
     * and total listeners, peak, maximum and bitrate. Artist, album and year are blanked, and the
     * description comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamInfo.none()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + newline + newline + metadata.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.totalListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog switch to handler. The
     * progress dialog is removed, the fields are filled, the scroll is reset and the info dialog
     * is shown.
     */
    void showShoutcastTrackInfo(final AudioItem item, final StreamInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * DIALOG_TRACK_INFO inflates its view here, and closing it by OK or cancel clears
     * showingTrackInfo so it is not restored. Cancelling the progress dialog cancels the running
     * fetch and removes the dialog, but only when a task is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream data and description) shows its heading,
        // divider and text only when its string is non-empty. The description branch also restores
        // trackInfoScrollY by posting to the scroll view.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch for pendingItem.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the URL equals lastBadHtml. In that
                // case the info dialog opens with no stream data.
                if (item.source.isLive()) {
                    if (shouldFetchMetadata(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask.AudioItemListener shoutcastListener = new Audio526207MetadataListener(this, item);
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showShoutcastTrackInfo(item, StreamInfo.none());
                    return;
                }
                this.pendingItem = item;
                // Other items are read either from the packaged asset or from the uri, and the
                // callback shows the result.
                ResultProcessor<BookInfo> listener = new Audio526207InfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path: folder "f" and uri "a.mp3" give "f/a.mp3", while a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is dropped and info
                        // built from the item alone is shown.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            // Show what the item itself knows about the track.
                            handler.post(new Audio526207InfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask uriTask = new StreamMetadataTask(listener);
                pendingTask = uriTask;
                uriTask.execute(item.uri);
                return;
            }
            // With no pending item, the progress dialog is removed on the next pass of the main
            // thread's queue.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";


    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Saves the fetch and dialog state, plus the playlist and refresh flags, for onCreate to
     * restore. The scroll offset is read from the live view only while the info dialog shows;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        int scrollY = 0;
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt(TRACK_INFO_SCROLL_Y, scrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(REFRESH_ICONOID_KEY, showProgress);
        outState.putString(STATUS_KEY, statusText);
    }

    /**
     * Instance-state keys for the playlist flags, the pending refresh animation and the title.
     */
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String REFRESH_ICONOID_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_KEY = "StatusText";
    /**
     * Refreshes playerType, binds AudioService with a START intent unless a binding is connected
     * or pending, and binds the cache service unless it is bound. Each local receiver is
     * registered once; onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.lorvedex.maherzain.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.lorvedex.maherzain.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.lorvedex.maherzain.broadcast.ERROR");

            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorvedex.maherzain.Audio526207.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }


        // Until the service connects, this shows the no_track state.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * cache syncing. It then unbinds whichever services are bound, unregisters the receivers and
     * drops cached views so that onStart can start over.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio526207_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * On connect, the cache file name is set before the activity's own cache file is merged into
     * it. Only then does a new CacheSyncTask check the records against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            // Set the cache file name.
            audioCacheService.setCacheFile("audio_cache.dat");

            // Merge the activity's cache file into the main cache.
            audioCacheService.mergeCache("Audio526207_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio526207.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears only the flag and pendingConnection; audioCacheService keeps its
            // reference.
            cacheBound = false;
            pendingConnection = null;
        }
    };
    /**
     * Permission request codes. They must equal MENU_RINGTONE, MENU_NOTIFICATION_SOUND and
     * MENU_ALARM_SOUND, because requestWriteAndSet passes the menu type as the request code.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
