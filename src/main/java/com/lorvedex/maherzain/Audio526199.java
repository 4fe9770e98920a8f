/*
 * Runs a screen that lists the tracks of one audio playlist and controls their playback. It builds
 * or loads a Playlist, shows it in a RecyclerView through TrackListAdapter, and passes play,
 * pause, stop, next, previous, shuffle and repeat actions to a bound AudioService, mostly by
 * starting that service with action intents. State comes back as local broadcasts:
 * AudioServiceReceiver updates the seek bar, time labels, title and play/pause buttons, and
 * PlaylistManagerReceiver swaps in playlists that Audio526199_PlaylistManager loads or expands.
 * Once a bound AudioCacheService connects, CacheSyncTask brings each track's cache flags and
 * states in line with the files on disk and with the player. Bindings and receivers are set up in
 * onStart and torn down in onStop, so the playlist, service references and cached views are shared
 * mutable state that many handlers check for null first.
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
import java.lang.ref.WeakReference;

public class Audio526199 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackMenuListener {

    /**
     * Static, so every instance of this screen shares one helper; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Each of the three receivers is created and registered in onStart and unregistered and set to
     * null in onStop; null is how onStart knows a receiver still has to be registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; onStart and onStop register and unregister through it, so it must be
     * set before either runs.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when refreshAvailable is true; while it is null,
     * startRefreshAnimation and stopRefreshAnimation can only record the wish in
     * refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh animation should start as soon as the refresh menu item exists; it
     * survives recreation through the "StartProgressWhenActionReady" bundle key.
     */
    private boolean refreshInProgress;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; set to true
     * whenever the playlist is expandable.
     */
    private boolean refreshAvailable;
    /**
     * Set from Playlist.isExpandable on the track type and file arrays; when true, the playlist
     * goes through the manager service (load in onCreate, save in onStop, reload or expand in
     * onRestart) instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * -1 marks "not read yet"; onCreate then reads the app accent colour once, and the share
     * fallbacks pass it to AppInfo.getTitle.
     */
    int accentColor = -1;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is absent; several
     * handlers compare it with the no_track string to decide whether a title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * True while the track info dialog (id 2) should be on screen; cleared by its OK button and by
     * cancelling, set again by each new result, and saved so a recreated screen knows about it.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched: set by context-menu group 6 before showDialog(3),
     * read by onPrepareDialog to start the fetch, cleared when a result arrives, the fetch fails
     * or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * call cancel(true) on it.
     */
    TrackInfoTask currentLoader;
    /**
     * Vertical scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from
     * the view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    /**
     * These six strings are filled before showDialog(2) by showTrackInfo or TrackInfoCallbackImpl;
     * onPrepareDialog hides the heading, line and text of any row whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoYear;
    /**
     * Uri of the last status page whose fetch failed, written by MetadataListener and read by
     * isNewStatusHtml; volatile makes a write from any thread visible to the thread that reads it.
     */
    volatile String lastBadHtml;

    private static boolean enabled = true;
    /**
     * A fresh task is started each time the cache service connects; onStop cancels it and sets the
     * field to null.
     */
    private Audio526199.CacheSyncTask cacheSyncTask;
    /**
     * Views are looked up lazily with findViewById; trackTitleView and seekBar are set to null in
     * onStop, and trackTitleView also in playTrack, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again in each onStart from PodcastPreferences; DOWNLOAD_FIRST adds the download entries
     * to the context menu of remote tracks.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the cache service's binder in cacheConnection; cacheServiceBound tells onStart
     * and onStop whether a binding is live.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Set from the binder in audioConnection and set to null in onDestroy; it is not cleared on
     * disconnect, so it can point at a service that is no longer bound.
     */
    private AudioService audioService;
    /**
     * One Toast is reused by showToast, which only replaces its text and shows it again.
     */
    private Toast toast = null;
    /**
     * autoPlayTrack holds the "AutoPlayTrack" index from the launching intent, -1 meaning none; it
     * and autoPlayPending are used up by onServiceConnected or refreshPlaylistView, whichever
     * first has both a playlist and the service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean activityRetained;
    private CacheServiceBinding serviceBinding;
    /**
     * Both colours start as white with an alpha of 0xDF (223 of 255) in ARGB form;
     * applyThemeColors replaces them from the toolbar theme or the toolbar swatch.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * The setting type (1 ringtone, 2 notification, 3 alarm, as mapped in
     * requestStoragePermissionAndSet) and the track position that wait for a permission; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * serviceBound turns true once the audio service connects; serviceBindRequested stops onStart
     * from binding a second time while a bind is still on its way. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Only assigned here; they gate the ringtone, notification, alarm and share entries of the
     * track context menu and the handling of those entries.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Toggled on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, so runnables posted to it from task
     * callbacks run on that thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Binding callback for AudioService: picks up the service, syncs the playlist with it, runs
     * any pending autoplay and sets the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; if its serviceReference yields null, the later
            // checks skip the playlist sync and the autoplay.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first so the seek bar, title and buttons show the
            // service's state before blinking is considered.
            refreshPlaybackUi();
            // A paused service that is on this screen's playlist makes the current-time label
            // blink as a pause cue.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: a service with no or an empty playlist takes this one; a service on
                // an equivalent playlist lends its own instance to this screen; a service on a
                // different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance makes the screen and the service share one
                    // current index and state, so the list marks the track the service is actually
                    // on.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the intent wins over the generic pending flag;
                // both are reset so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the saved preferences, which getShuffleMode and getRepeatMode
            // read before any playlist value.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: configures the cache files and starts a
     * CacheSyncTask over the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // The cache file is named and this screen's own cache file merged in before the task
            // starts, so the task reads item states after both steps.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Audio526199_cache.dat");
            // The activity field is set before execute because doInBackground reads the playlist
            // and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio526199.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            serviceBinding = null;
        }
    };

    /**
     * Builds the share or now-playing text for an item, for example title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)", and an album alone gives "Song (B)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part appears only if at least one of artist, album or year is
                // non-empty, and lists them in that order joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }

                // For items whose showsUri is true, the uri follows the text after a single space.
                if (item.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The assembled text becomes the format argument of the listening_to string resource.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Receives the audio service's state, position, now-playing text and error broadcasts and
     * mirrors them on the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is on a playlist equivalent to this
            // screen's, so playback of another playlist never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
                intent.getIntExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other name and for a missing (null) extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing: refreshPlaybackUi sets the duration, title and position and starts
                    // the one-second updater, then the pause button is shown and any blinking
                    // ends.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused: the play button returns and the current-time label starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // Preparing: the title is taken from the service, the pause button is shown
                    // ahead of actual playback and the position resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The no_track text stays; any other title is cleared when playback stops.
                        if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Rows are redrawn on every state change so the adapter can show the new state of
                // the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been found; the value is
                // used both as progress and, formatted, as the current-time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; when the service is stopped and the
                // label holds something other than no_track, the new text is replaced by an empty
                // one.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one is ignored.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives Audio526199_PlaylistManager's results and swaps the loaded or expanded playlist
     * into the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one equivalent to the old one, so the swap below does not change the answer.
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // The current modes are read before the swap and copied onto the new playlist so a
                // load keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                // The manager passes the playlist through a static getter; a null result leaves
                // the screen unchanged.
                Playlist newPlaylist = Audio526199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist == null) {
                    return;
                }
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = sm;

                // syncServicePlaylist keeps the service's current track selected, then the list,
                // indicators and saved file are updated from the new playlist.
                syncServicePlaylist(playlist);
                refreshPlaylistView();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                savePlaylist();

                // A service that was on this playlist, or on none, is given the new one and
                // restarts from index 0 of its start position.
                if (isPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                refreshPlaybackUi();

                if (audioService != null && isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState st = audioService.getPlaybackState();
                    if (st == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the tracks are expanded again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here and the refresh
                // animation stops even when the manager returns no playlist.
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist newPlaylist = Audio526199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; ERROR_EXPANDING is the
                // only status that has an effect, stopping the refresh animation.
                String stateString = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over directly without any
        // index matching.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // Only a service playlist that is a different object but equivalent to the new one
                // gets its current track carried over; a non-equivalent one makes the method
                // return and leaves the service as it is.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept if its item matches the service's
                    // current item; otherwise the service's current item is searched in the new
                    // playlist by item, then by uri. Example: index 3 no longer matches, the item
                    // sits at 5 in the new list, so track becomes 5.
                    int track = servicePlaylist.getCurrentIndex();
                    if ((track == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem serviceCurItem = audioService.getCurrentItem();
                        if (serviceCurItem != null) {
                            track = newPlaylist.indexOf(serviceCurItem);
                            if (track == -1) {
                                track = newPlaylist.indexOf(serviceCurItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The service's playback state is copied so the list shows the new playlist as
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Whenever this line is reached the service gets the new playlist with startIndex
            // reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526199_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(-1), which is View.NO_ID,
        // lets the inflated root keep the id from its own layout.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control found is wired to onClick, which dispatches by view id; controls absent
        // from the layout are skipped.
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

        ImageButton playPrevButton = (ImageButton) findViewById(R.id.prev);
        if (playPrevButton != null) {
            playPrevButton.setOnClickListener(this);
        }
        ImageButton playNextButton = (ImageButton) findViewById(R.id.next);
        if (playNextButton != null) {
            playNextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check here and in several handlers, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a restored info dialog or a pending info fetch exists; it later makes the
        // playlist load ask for a maximum age of 0 instead of one day.
        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // Bundle keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending fetch restored from the bundle counts as showing track info.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means the intent asks for no autoplay.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager service is already loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        boolean loadingOrExpanding = Audio526199_PlaylistManager.isLoading(this) || Audio526199_PlaylistManager.isExpanding(this);
        if (!loadingOrExpanding) {
            // Expandable playlists are loaded from the saved JSON through the manager; others are
            // built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio526199_track_types, R.array.Audio526199_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;

                boolean allowCached = !showingTrackInfo && !showTrackInfo;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed instead when track
                // info is involved.
                loadPlaylist(allowCached ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // The expander is filled from the four parallel resource arrays and the current
                // modes, and build() yields the playlist synchronously, so the list shows it at
                // once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio526199/playlist_967063_245788_526199";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
                        R.array.Audio526199_track_files, R.array.Audio526199_track_titles,
                        R.array.Audio526199_track_descriptions, R.array.Audio526199_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }

        } else {
            // On a fresh start while the manager is loading or expanding, expandability is
            // recomputed. After recreation, the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio526199_track_types, R.array.Audio526199_track_files);
                refreshAvailable = playlistExpandable;
            }

            // Only expanding, not loading, restarts the refresh animation.
            boolean expanding = Audio526199_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attachBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null pending item is not written, so onCreate reads back null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view and saved only while the
        // dialog is showing; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a changed player type affects the next context menu.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the request flag prevents a
        // second bind before the connection callback runs.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent service = new Intent("com.lorvedex.maherzain.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles; actions left out here
            // would never reach it.
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.maherzain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvedex.maherzain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio526199.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio526199.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The five manager actions registered here are the ones PlaylistManagerReceiver
            // compares against.
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio526199.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service may have connected; then audioService is null and the controls
        // show the idle state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Blinking stops only once the current-time view has been found, and the label is then made
     * visible so it never stays hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current-time label's visibility; blinkVisible holds the next value to
     * apply.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service, or
     * resets them to idle when the service is not on this playlist.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playing = false;

            if (audioService != null) {
                playing = isCurrentPlaylistPlaying();
            }

            // Not on this playlist: seek bar disabled, times at 0:00, title no_track, rows
            // redrawn, and the method returns early.
            if (!playing) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // With a track loaded the seek bar's maximum is the duration; the title is replaced
            // only when the label is unset, empty of status or shows no_track, so other messages
            // stay visible.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                // -1 from getPosition means no position is known, shown as 0 and 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // The one-second update loop starts only while playing; seekBarUpdater then
                // reposts itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each refresh; only user drags seek, and only
            // while the service is on this playlist, though the label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
        }
    }

    /**
     * True when the service holds a playlist equivalent to this screen's, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }

        return false;
    }

    /**
     * Stores the pending setting and track, then asks to open the system write-settings screen;
     * onActivityResult continues with request code 50.
     */
    private void requestWriteSettingsPermission(int settingType, int pos) {
        pendingPermissionRequest = settingType;
        pendingPermissionPosition = pos;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button falls through into default, so both it and any other button
                // clear the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The intent data names this package so the settings screen opens on its
                        // own entry.
                        intent.setData(Uri.parse("package:com.lorvedex.maherzain"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                    }

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Three paths: permission already granted acts at once; a needed rationale shows a dialog
     * before asking; otherwise it asks directly. The setting type is the request code, so
     * onRequestPermissionsResult can map case 1, 2 or 3 back to a sound type.
     */
    private void requestStoragePermissionAndSet(int settingType, int pos) {
        pendingPermissionRequest = settingType;
        pendingPermissionPosition = pos;

        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionRequest is still the setting type here, because
                                // only the dialog's negative, default and cancel paths clear it.
                                ActivityCompat.requestPermissions(Audio526199.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingType);
            }
        } else {
            // 1 sets the ringtone, 2 the notification sound, 3 the alarm sound; any other value
            // does nothing before the pending state is cleared.
            switch (settingType) {
                case 1: {
                    setRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Polls the service position every 1000 ms while it plays; it stops rescheduling once playback
     * stops or seekBar is null, which onStop causes.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the first fully visible row under "listIndex", for refreshPlaylistView to scroll back
     * to, plus the playlist's playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only with a connected cache service and a non-empty path that exists as a file.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Runs off the UI thread to reconcile cache records with files on disk and with the player,
     * then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every step reaches the playlist and services
         * through it.
         */
        Audio526199 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when it is
            // true and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed.booleanValue())) {
                if (activity.recyclerView == null) {
                    return;
                }

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                return new Boolean(changed);
            }

            boolean cacheEnabled = NetworkState.isCacheEnabled();
            boolean downloadEnabled = NetworkState.isDownloadEnabled();

            if (activity.audioService != null) {
                // With the service connected, forCurrentPlaylist says whether it is on this
                // playlist; otherwise selectedItem is the placeholder from AudioItem.empty().
                boolean forCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                AudioItem selectedItem = forCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int n = activity.playlist.size();

                // isCancelled is checked on each item, so the cancel(true) from onStop ends the
                // scan early.
                for (int i = 0; i < n; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String address = item.uri;
                    boolean isSelected = item.isSame(selectedItem);

                    // Only uris the cache service already tracks have their flags and states
                    // reconciled.
                    if (activity.cacheService.contains(address)) {
                        CacheItem cacheItem = activity.cacheService.getItem(address);
                        if (cacheItem.downloaded) {
                            // A downloaded flag is cleared unless caching is enabled and the
                            // cache file still exists on disk.
                            boolean deleteCacheFile = !(cacheEnabled && activity.cacheFileExists(cacheItem.path));

                            if (deleteCacheFile) {
                                activity.cacheService.setItemFlag(address, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // An item in the DOWNLOADED state whose flag is unset is reconciled
                            // one way or the other: back to READY if the file cannot be confirmed,
                            // otherwise marked downloaded.
                            boolean deleteCacheFile = !(cacheEnabled && activity.cacheFileExists(cacheItem.path));

                            if (deleteCacheFile) {
                                activity.cacheService.setItemStatus(address, CacheItem.CacheState.READY);
                            } else {
                                activity.cacheService.setItemFlag(address, true);
                            }

                            changed = true;
                        }

                        // The state is read from the same cacheItem fetched above, after the
                        // downloaded-flag updates.
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads are restarted only when downloading is enabled, and
                        // never for live streams.
                        if (downloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                            if (item.isPlayable()) {
                                if (!item.source.isLive()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            if (!forCurrentPlaylist || !isSelected) {
                                activity.cacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The selected track's state follows the player even if the cache does not
                    // track its uri: STREAMING or PLAYING while playing, PAUSED while paused; a
                    // stopped player changes nothing.
                    if (forCurrentPlaylist && isSelected) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(address, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.cacheService.setItemStatus(address, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(address, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the service only the downloaded flags are reconciled; playback states
                // are left as they are.
                int n = activity.playlist.size();

                for (int i = 0; i < n; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String address = item.uri;
                    if (activity.cacheService.contains(address)) {
                        CacheItem cacheItem = activity.cacheService.getItem(address);

                        if (cacheItem.downloaded) {
                            boolean deleteCacheFile = !(cacheEnabled && activity.cacheFileExists(cacheItem.path));
                            if (deleteCacheFile) {
                                activity.cacheService.setItemFlag(address, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean deleteCacheFile = !(cacheEnabled && activity.cacheFileExists(cacheItem.path));
                            if (deleteCacheFile) {
                                activity.cacheService.setItemStatus(address, CacheItem.CacheState.READY);
                            } else {
                                activity.cacheService.setItemFlag(address, true);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved each time the screen leaves the foreground.
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is still loading.
        if (playlistExpandable) {
            boolean busy = Audio526199_PlaylistManager.isLoading(this);

            if (!busy) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) also interrupts doInBackground; the field is cleared so the next
            // connection starts a new task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and set to null so a stopped screen gets no broadcasts and
        // onStart registers them again.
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

        // Dropped views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED manager status triggers a fresh expand
        // and a SAVED status a load with a one-day maximum age; other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio526199_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SharedPreferences getAudioPreferences() {
        // The file also stores the "REPEAT_MODE" and "PLAYLIST_MODE" keys written by setRepeatMode
        // and setShuffleMode.
        return getSharedPreferences("com.lorvedex.maherzain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: stored preference, defaulting to OFF; the playlist's mode, the service's mode and OFF
     * apply only when no preferences object is returned. A stored value that names no RepeatMode
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * SEQUENTIAL and any other mode restore the plain icon with the inactive tint; SHUFFLE only
     * applies the active tint to the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon inactive, ALL_TRACKS the repeat icon active, ONE_TRACK the
     * repeat-one icon active; the last setColorFilter call is the tint that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; playing counts only when the service is also on
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE; without a TelephonyManager the device is
     * treated as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon or removed entirely.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshAvailable; if an animation was requested
        // before the menu existed, it starts now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Without a refresh item yet, remember to start the animation once the menu is created.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The refresh item's action view is expanded and refreshInProgress cleared, since
            // nothing is left pending for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu creation does not start an animation
        // that was already stopped.
        refreshInProgress = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
        // current preferences: SEQUENTIAL checks off, any other shuffle mode checks on.
        MenuItem parentMenu = menu.findItem(R.id.shuffle_mode);
        if (parentMenu != null) {
            SubMenu shuffleModeMenu = parentMenu.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleModeMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        parentMenu = menu.findItem(R.id.repeat_mode);
        if (parentMenu != null) {
            SubMenu repeatModeMenu = parentMenu.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // repeat_mode_off is the fallback for any mode the switch does not list.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                }

                MenuItem menuItem = repeatModeMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track: {
                Context context = this;
                Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Refresh saves scroll and playback state, then expands the playlist again from
                // the resource arrays.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Each repeat entry acts only when a playlist exists and passes no message, so no
            // toast appears.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareMessage = "";

                // With a loaded track the text comes from the service's title, unless it is empty
                // or no_track, plus the uri when showsUri; otherwise it comes from the playlist's
                // current item, and the app title is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null) {
                        if ((title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                            shareMessage = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage = shareMessage + " ";
                            }
                            shareMessage = shareMessage + currentItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                }

                Intent shareItent = new Intent(android.content.Intent.ACTION_SEND);
                shareItent.setType("text/plain");
                shareItent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareItent);

                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the item also goes to
            // super.onOptionsItemSelected, whose answer is returned.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active colour comes from the toolbar theme's text colour; any other value is
     * used as is. The inactive colour is derived from the active one, or equals it when there is
     * no toolbar theme.
     */
    private void applyThemeColors(int secondaryAccentColor) {
        if (secondaryAccentColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                int primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
                activeIconColor = primaryColor;
            }
        } else {
            activeIconColor = secondaryAccentColor;
        }

        inactiveIconColor = activeIconColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), activeIconColor);
        }

        // Play, pause, previous, next and the three text labels get the active colour; shuffle and
        // repeat get the inactive colour.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no toolbar colour; the controls' background then stays as it is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The swatch's text colour drives the icon colours, and -1 falls back to the toolbar
        // theme.
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Last toolbar colour from the swatch, used as the controls' background.
     */
    private int toolbarColor;

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playerType = 0;
                    int playTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", playTrack);
                    i.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", playerType);
                    startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * "Audio".toLowerCase() is "audio", so this always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526199_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each entry's group id names the action and its item id carries the track position;
     * onContextItemSelected decodes both. An invalid position builds no menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the playlist has an item at that position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone-capable device.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Remote tracks can be downloaded into the cache when the player type asks for it.
        if (item != null && playerType == PlayerType.DOWNLOAD_FIRST && item.source == AudioItem.Source.REMOTE) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, looks the item up through the adapter and, when it and
     * the service exist, starts the service's play action at that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent startServiceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startServiceIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", trackIndex);
                startService(startServiceIntent);
                // Cleared so the next setTrackTitle finds the title view again.
                trackTitleView = null;

                // Without a binding, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls; with one, they refresh at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the track position as their item id and the action as their
        // group id (see onCreateTrackMenu).
        int trackIndex = item.getItemId();
        // -1 carries no track position, so the base class handles the item.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings access first; with it the storage permission step
            // follows, otherwise the settings screen is requested.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Share builds the text from the chosen track, with the app title as fallback, and
            // sends it with ACTION_SEND as plain text.
            case 4:
                if (shareAllowed) {
                    AudioItem trackItem;
                    Intent shareItent = null;

                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String shareMessage = buildNowPlayingText(trackItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                            }

                            shareItent = new Intent(android.content.Intent.ACTION_SEND);
                            shareItent.setType("text/plain");
                            shareItent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareItent != null) {
                        startActivity(shareItent);
                    }
                }
                break;

            // Group 6 records the track and shows dialog 3; onPrepareDialog then starts the
            // metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        trackItem.source.isLive();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }

                break;

            // Download and play: a PLAY intent for AudioService carrying the track index, playlist
            // id, manager prefix, title and a pending playlist-load intent is wrapped in a
            // PendingIntent and handed to the cache download with autoplay on.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (trackItem.isPlayable()) {
                            if (!trackItem.source.isLive()) {
                                // Each PendingIntent gets a fresh request code from
                                // IdGenerator.next(), so the play and load intents stay distinct
                                // from earlier ones.
                                int requestCode = IdGenerator.next();

                                Playlist newPlaylist = playlist;
                                String title = trackItem.title;

                                Intent intent = new Intent("com.lorvedex.maherzain.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);

                                if (newPlaylist != null) {
                                    intent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID", newPlaylist.id);
                                }
                                intent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX", Audio526199_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    intent.putExtra("com.lorvedex.maherzain.extra.TITLE", title);
                                }

                                Intent pendingLoadPlaylistIntent = Audio526199_PlaylistManager.createLoadIntent(this, "Audio526199_playlist.json");
                                intent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), pendingLoadPlaylistIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // intent to AudioCacheService.
                                    if (cacheService != null) {
                                        cacheService.download(trackItem.uri, false, true, pendingIntent);
                                    } else {
                                        Context applicationContext = getApplicationContext();
                                        Intent downloadIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD", null, applicationContext, AudioCacheService.class);
                                        downloadIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                break;

            // Download only, for playable non-live tracks, without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (trackItem.isPlayable()) {
                            if (!trackItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(trackItem.uri);
                                } else {
                                    Context applicationContext = getApplicationContext();
                                    Intent downloadIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD", null, applicationContext, AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }

                break;

            // Cancelling a download needs a bound cache service; otherwise nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;

            // Groups 14 and 15 both just play the track.
            case 15:
            case 14:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) reach the service only when it is on this playlist and this
            // track is the current one.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startServiceIntent);
                    }
                }

                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startServiceIntent);
                    }
                }

                break;

            // Rewind seeks to 0 when the track is current on the service, and resets its saved
            // progress in the cache by item key either way; rows are redrawn if anything was
            // reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;

                    boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Context applicationContext = getApplicationContext();
                            Intent mediaServiceIntent = new Intent("com.lorvedex.maherzain.AudioCache.action.DELETE", null, applicationContext, AudioCacheService.class);
                            mediaServiceIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", trackItem.uri);
                            startService(mediaServiceIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks skipped the action.
        return true;
    }

    /**
     * Needs mounted external storage, a playlist and a valid item; live streams are refused, and
     * so is a ringtone on a device without phone capability. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the sound type.
     */
    private void setRingtoneOrSound(int pos, int type) {
        String state = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(state);
        if (available) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Audio526199.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio526199.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio526199.this, SetRingtoneService.class);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio526199.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio526199.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio526199.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their names; any other type throws
     * IllegalArgumentException, and callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int nameResId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is absent, so comparisons and saved state
        // follow the last requested title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent startServiceIntent = new Intent("com.lorvedex.maherzain.Audio526199.PlaylistManager.action.LOAD", null, this, Audio526199_PlaylistManager.class);

        String filename = "Audio526199_playlist.json";
        startServiceIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", filename);
        startServiceIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(startServiceIntent);
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent starts; the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvedex.maherzain.Audio526199.PlaylistManager.action.SAVE", null, this, Audio526199_PlaylistManager.class);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526199_playlist.json");
        Audio526199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the key and current modes, then sends EXPAND
     * with the four resource array ids, the file name and save-after-expanding set. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvedex.maherzain.Audio526199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526199_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio526199/playlist_967063_245788_526199";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();

        Audio526199_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526199_track_files);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526199_track_titles);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526199_track_descriptions);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526199_track_types);

        String saveFilename = "Audio526199_playlist.json";
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", saveFilename);

        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets the mode on this playlist, shuffling it when the new mode is SHUFFLE, then on the
     * service's playlist, which is shuffled only when isSameOrder reports it differs from this
     * one. The mode is saved as "PLAYLIST_MODE", which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shufflePlaylist = true;
                if (playlist != null) {
                    if (servicePlaylist.isSameOrder(playlist)) {
                        shufflePlaylist = false;
                    }
                }

                if (shufflePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then saves it as
     * "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(r);
        }

        if (playlist != null) {
            playlist.repeatMode = r;
        }

        updateRepeatIndicator(r);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", r.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls back to the saved
     * "listIndex" row and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526199));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only if the service is stopped, or paused on another playlist;
                // autoPlayTrack is reset even when nothing is played.
                if (autoPlayTrack >= 0) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: returns before autoPlayPending is touched. Without a
                    // playlist or service, autoplay waits for onServiceConnected.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen: with access granted the
        // storage step resumes for the pending track; without it the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionPosition != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are setting types; the sound is set only if the first result is
        // granted. The pending state is cleared afterwards on every path, the default one
        // included.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attachBanner(this, adLayout);
    }

    /**
     * Root view of the info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id until removeDialog; id 2 shows track info and id
        // 3 is the progress dialog shown while info loads.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling stops the running loader and removes the dialog, so the next
                // showDialog(3) creates it anew; without a loader nothing is done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentLoader != null) {
                            currentLoader.cancel(true);
                            currentLoader = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return pd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each row is filled only while showingTrackInfo; an empty value hides that row's
                // heading, line and text, and an empty title shows track_has_no_title instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String text = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                            textView.setText(text);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (content != null) {
                                content.setText(trackInfoArtist);
                                content.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        content = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (content != null) {
                                content.setText(trackInfoAlbum);
                                content.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        content = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (content != null) {
                                content.setText(trackInfoYear);
                                content.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (content != null) {
                                content.setText(trackInfoShoutcast);
                                content.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        content = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (content != null) {
                                content.setText(trackInfoDescription);
                                content.setVisibility(View.VISIBLE);

                                // The saved scroll offset is restored after layout by posting to
                                // the scroll view; this happens only when a description is shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                // Starts the fetch for the pending track: live streams fetch their status page
                // unless that uri last failed, other remote tracks use StreamMetadataTask, and
                // assets use AssetMetadataTask on a file descriptor.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewStatusHtml(item.uri)) {
                            MetadataListener listener = new MetadataListener(this, item);

                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            currentLoader = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.none());
                        }
                    } else {
                        TrackInfoCallbackImpl trackInfoCallback = new TrackInfoCallbackImpl(Audio526199.this, item);
                        if (!item.isAsset()) {
                            StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoCallback);
                            currentLoader = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                            currentLoader = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, for example folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                if (!((folder == null) || (folder.equals("")))) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(afd);
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                currentLoader = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new AssetErrorRunnable(Audio526199.this, item));
                                }
                            }
                        }
                    }
                } else {
                    // Without a pending item, only the progress dialog is closed.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(Audio526199.this));
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled and the service reference dropped before the base
        // class tears down.
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * True for a non-null uri other than the last one whose status page failed.
     */
    private boolean isNewStatusHtml(final String fromUri) {
        return ((fromUri != null) && !fromUri.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state at once, then posts the rest to uiHandler, which closes the progress
     * dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentLoader = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamInfo.none() is compared by identity, so it acts as a marker for "no
                    // stream data".
                    if ((info == null) || (info == StreamInfo.none())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With stream data, the stream title follows the track title after two
                        // line separators, and the status text lists online state, current and
                        // total listeners, peak, maximum and bitrate on separate lines.
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + nl + nl + info.getStreamTitle();
                        }

                        // Any non-zero online value counts as online.
                        trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfoShoutcast + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        trackInfoShoutcast = trackInfoShoutcast + nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast = trackInfoShoutcast + nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast = trackInfoShoutcast + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Stream info carries no artist, album or year, so those rows are blanked and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Posted after an asset open fails; shows the item's info without stream data.
     */
    private static final class AssetErrorRunnable implements Runnable {
        private final Audio526199 activity;
        private final AudioItem item;

        AssetErrorRunnable(final Audio526199 newActivity, final AudioItem newItem) {
            activity = newActivity;
            item = newItem;
        }

        @Override
        public void run() {
            final Audio526199 a = activity;
            if (a != null) {
                a.showTrackInfo(item, StreamInfo.none());
            }
        }
    }

    /**
     * Posted when dialog 3 has no pending item; only closes the progress dialog.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {
        private final Audio526199 activity;

        TrackInfoErrorRunnable(final Audio526199 newActivity) {
            activity = newActivity;
        }

        @Override
        public void run() {
            final Audio526199 a = activity;
            if (a != null) {
                a.removeDialog(3);
            }
        }
    }

    /**
     * Holds the activity weakly, so a running fetch does not keep it alive; once it is gone,
     * results are dropped.
     */
    private static final class MetadataListener implements MetadataFetchTask.AudioItemListener {
        private final WeakReference<Audio526199> activityRef;
        private final AudioItem item;

        MetadataListener(final Audio526199 newActivity, final AudioItem newItem) {
            activityRef = new WeakReference<Audio526199>(newActivity);
            item = newItem;
        }

        @Override
        public void onFailure(final String fromUri, final int failType) {
            final Audio526199 activity = activityRef.get();
            if (activity != null) {
                // Remember the failing status page so it is not requested again.
                activity.lastBadHtml = fromUri;
                activity.showTrackInfo(item, StreamInfo.none());
            }
        }

        @Override
        public void onResult(final StreamInfo streamInfo) {
            final Audio526199 activity = activityRef.get();
            if (activity != null) {
                // A result clears the failure mark, so the page may be fetched again later; a
                // failed fetch sets it again in onFailure, which follows its empty result.
                activity.lastBadHtml = null;
                activity.showTrackInfo(item, streamInfo);
            }
        }
    }

    /**
     * Receives track metadata for non-live items; onError shows the item's info without it,
     * onResult shows it with the metadata's fields.
     */
    private static final class TrackInfoCallbackImpl implements ResultProcessor<BookInfo> {
        private final WeakReference<Audio526199> activityRef;
        private final AudioItem item;

        TrackInfoCallbackImpl(final Audio526199 newActivity, final AudioItem newItem) {
            activityRef = new WeakReference<Audio526199>(newActivity);
            item = newItem;
        }

        public void onError(final String fromUri) {
            final Audio526199 activity = activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(item, StreamInfo.none());
            }
        }

        @Override
        public void onResult(final BookInfo metadata) {
            final Audio526199 activity = activityRef.get();
            if (activity != null) {
                // Fetch state is cleared at once; the dialog work is posted to uiHandler.
                activity.pendingTrackItem = null;
                activity.currentLoader = null;

                if (activity.uiHandler != null) {
                    activity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeDialog(3);

                            // The item's own title and description are the defaults; the metadata
                            // replaces the title only when non-empty, the description with its
                            // first track-info entry when there is one, and album, artist and year
                            // as given.
                            activity.trackInfoTitle = item.title;
                            activity.trackInfoDescription = item.description;
                            activity.trackInfoAlbum = "";
                            activity.trackInfoArtist = "";
                            activity.trackInfoYear = "";
                            activity.trackInfoShoutcast = "";

                            if (metadata != null) {
                                if ((metadata.getTitle() != null) && (metadata.getTitle().length() > 0)) {
                                    activity.trackInfoTitle = metadata.getTitle();
                                }
                                if (metadata.getTrackInfo().length > 0) {
                                    activity.trackInfoDescription = metadata.getTrackInfo()[0].description;
                                }
                                activity.trackInfoAlbum = metadata.album;
                                activity.trackInfoArtist = metadata.artist;
                                activity.trackInfoYear = metadata.year;
                            }

                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;

                            activity.showDialog(2);
                        }
                    });
                }
            }
        }
    }
}
