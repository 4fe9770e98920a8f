/*
 * Shows a list of audio tracks and drives a bound AudioService that plays them, with a seek bar,
 * transport buttons, shuffle and repeat toggles, per-track context actions and a track-info
 * dialog. The playlist is either built at once from four resource arrays or, when those arrays
 * make it expandable, loaded, expanded and saved by Audio526201_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver and are then handed to the service.
 * onStart binds the player and cache services and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the service and receivers are only usable between those
 * two calls. Shuffle and repeat modes live in shared preferences and are copied onto both this
 * activity's playlist and the service's. A background PlaylistCacheTask, started when the cache
 * service connects, matches each track's cache entry against the file on disk and the player's
 * state.
 */
package com.lorvedex.maherzain;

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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff.Mode;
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

/**
 * The activity is its own listener for the transport buttons and for row taps and row context
 * menus, and passes itself in all three roles to the TrackListAdapter that refreshList creates.
 */
public class Audio526201 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean defaultFlag;
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable
     * delegates its answer to it.
     */
    private static AndromoActivity.NavigationHelper parentChecker;
    /**
     * Background colour last received in onToolbarSwatchReady and painted onto the music-controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it. Several paths compare it with the no_track string to tell
     * the placeholder from a real title.
     */
    private String statusText;
    /**
     * Player service taken from the binder in playerConnection. It is null until the first
     * connection and again after onDestroy, so each use checks it first.
     */
    private AudioService service;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; together with
     * serviceBinding it keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBound;
    /**
     * Cache service from cacheConnection. While it is null, the download, delete and restart
     * actions fall back to sending intents to AudioCacheService, or do nothing when no intent path
     * exists.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are non-null only between onStart, which registers them with
     * broadcastManager, and onStop, which unregisters and clears them; the null checks keep a
     * repeated onStart from registering a receiver twice.
     */
    private Audio526201.AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio526201.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciliation task started by cacheConnection. onStop cancels it, which ends its loop at
     * the next check and suppresses the redraw in onPostExecute.
     */
    private Audio526201.PlaylistCacheTask cacheTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog for id 2 and filled in
     * onPrepareDialog each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int infoScrollY;
    /**
     * Texts shown in the info dialog's sections; a null or empty value hides that section's
     * heading, divider and text. They are written to and read back from the instance state, so an
     * open dialog shows the same text after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info lookup is running or about to start. onPrepareDialog for id 3 reads it to
     * start the lookup, and onSaveInstanceState stores it as a parcelable so a recreated activity
     * can show the progress dialog and begin again.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; the finished callback clears it through showTrackInfo or closeInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewHtml to choose between a network fetch and an
     * immediate title-only dialog; it is saved and restored with the instance state.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It also
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready; refreshList or
     * playerConnection clears it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    /**
     * Track list. playTrack, refreshPlayerUi, onClick and the receivers call getAdapter on it
     * without a null check, so onCreate must set it before any of them run.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, null until the menu is built or when refreshNeeded is
     * false. Its action view is expanded while a load or expansion is under way and collapsed by
     * hideRefreshItem.
     */
    private MenuItem refreshItem;
    /**
     * Set when a busy indicator was asked for before the menu existed, so onCreateOptionsMenu can
     * expand the refresh action later; it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh action; it is set only for expandable playlists,
     * since only those can be rebuilt by the manager.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is open; its OK button and its cancel listener clear it, and
     * onCreate restores it.
     */
    boolean showingInfo;
    /**
     * This activity's track list. After the service connects it may be replaced by the service's
     * own instance when both describe the same list, so index and state changes made by either
     * side are then seen by both.
     */
    private Playlist playlist;
    private CacheServiceBinding cacheMonitor;
    /**
     * Views are looked up lazily and cached. onStop clears titleView and seekBar and playTrack
     * clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read. onCreate fills it from AppInfo, and it is passed to AppInfo.getTitle
     * when share text has to fall back to the app's title.
     */
    int accentColor;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting for a permission
     * answer; -1 in both means nothing is pending. The type doubles as the storage-permission
     * request code, so onRequestPermissionsResult can tell the kinds apart.
     */
    private int pendingType;
    private int pendingTrack;
    /**
     * Read from PodcastPreferences in each onStart; the DOWNLOAD_FIRST value adds the download
     * actions to the context menus of remote tracks.
     */
    private PlayerType playerType;
    /**
     * One reused toast, so quick feedback such as repeated mode toggles replaces the previous
     * message instead of queuing behind it.
     */
    private Toast toast;
    /**
     * primaryColor tints the active controls, and tintColorValue the shuffle and repeat icons
     * while their mode is off; applyThemeColors derives both from the toolbar theme.
     */
    private int primaryColor;
    private int tintColorValue;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * Feature switches, all true from the constructor, that decide which context-menu entries
     * appear and whether a chosen entry acts.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true the share action is pinned to the toolbar as an icon; when false it is removed
     * from the menu.
     */
    private boolean shareMenuVisible;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick, so the
     * current-time label alternates.
     */
    private boolean blinkVisible;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * posts from lookup callbacks run their view work there.
     */
    private final Handler handler;
    /**
     * Screen rotation read in onCreate; -1 until the display has been queried.
     */
    private int displayRotation;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. It is acted on
     * once both the service and the playlist are ready and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * playerConnection binds to AudioService and cacheConnection to AudioCacheService; both are
     * built in the constructor so onStart can use them.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Runs the blink runnable repeatedly to toggle the current-time label while paused;
     * stopBlinking ends it and makes the label visible again.
     */
    private Blinker blinker;
    /**
     * Reads the service position each tick and reposts itself one second later while the service
     * is playing.
     */
    private Runnable progressUpdater;

    /**
     * Builds share text: the title followed by a parenthesized list of whichever of album, artist
     * and year are non-empty, then the uri when showsUri is true; without a title the uri alone is
     * used. The label is placed into the listening_to string, so a null item still yields that
     * text with an empty label. Example: title Song, no album, artist Ann and year 1999 give Song
     * (Ann, 1999).
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String metadata = title;
                // The parts keep album, artist, year order and are joined with a comma and space;
                // absent parts leave no extra separator. Example: only album Best and year 2001
                // gives Song (Best, 2001).
                if (hasAlbum || hasArtist || hasYear) {
                    metadata = title + " (";
                    if (hasAlbum) {
                        metadata = metadata + album;
                        if (hasArtist) {
                            metadata = metadata + ", " + artist;
                        }

                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (hasArtist) {
                        metadata = metadata + artist;
                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (hasYear) {
                        metadata = metadata + year;
                    }

                    metadata = metadata + ")";
                }

                if (item.showsUri()) {
                    if (metadata.length() > 0) {
                        metadata = metadata + " ";
                    }

                    metadata = metadata + item.uri;
                }

                label = metadata;
            } else {
                // Without a title the uri is used as is; a null or empty uri leaves the label
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, label);
    }

    /**
     * Sets the chosen row as ringtone, notification or alarm sound once writing to external
     * storage is allowed. Without that permission it either explains and asks after the user
     * confirms, or asks straight away; the answer reaches onRequestPermissionsResult with the type
     * as request code, which then calls setAsSound with the stored row. The pending pair is
     * cleared on every path that ends the request here.
     */
    private void setSoundWithPermission(int type, int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // This is true after an earlier refusal, so the user first sees why the permission is
            // needed before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes the same listener to both buttons, so this
                        // switch tells them apart.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio526201.this.pendingType = -1;
                            Audio526201.this.pendingTrack = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the sound type, so the result callback knows
                            // which kind of sound to set.
                            ActivityCompat.requestPermissions(Audio526201.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio526201.this.pendingType);
                            return;
                        default:
                            Audio526201.this.pendingType = -1;
                            Audio526201.this.pendingTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio526201.this.pendingType = -1;
                        Audio526201.this.pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission already held: the type is mapped to its RingtoneManager constant and the
            // sound is set now; a type other than 1, 2 or 3 sets nothing, and nothing stays
            // pending either way.
            switch(type) {
            case 1:
                this.setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(track, RingtoneManager.TYPE_ALARM);
            }

            this.pendingType = -1;
            this.pendingTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON copy, sending maxAgeMillis under
     * the MAX_AGE_MILLISECS key; callers pass 0 or 86400000, one day. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.LOAD", null, this, Audio526201_PlaylistManager.class);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526201_playlist.json");
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Callback used by the lookups. It drops the finished task and item, then on the main thread
     * swaps the progress dialog for the info dialog. With real stream info the title gains the
     * stream title after a blank line and the stream section lists online state, current and total
     * listeners, peak, maximum and bitrate. Artist, album and year are set empty, so those
     * sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of only hiding it,
                    // so the next showDialog(3) creates a fresh one through onCreateDialog.
                    Audio526201.this.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // StreamInfo.none() is compared by identity. Both null and that shared empty
                    // value lead to the title-only branch.
                    if (info != null && info != StreamInfo.none()) {
                        // Example: item title Radio and stream title Live give Radio, a blank
                        // line, then Live; an empty stream title leaves just Radio.
                        Audio526201.this.infoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
                        Audio526201.this.infoShoutcast = Audio526201.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio526201.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + separator + Audio526201.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + Audio526201.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator + Audio526201.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio526201.this.infoTitle = item.title;
                        Audio526201.this.infoShoutcast = "";
                    }

                    Audio526201.this.infoArtist = "";
                    Audio526201.this.infoAlbum = "";
                    Audio526201.this.infoYear = "";
                    // The description comes from the playlist item itself, not from the stream, so
                    // it is shown in both branches.
                    Audio526201.this.infoDescription = item.description;
                    Audio526201.this.infoScrollY = 0;
                    Audio526201.this.showingInfo = true;
                    Audio526201.this.showDialog(2);
                    Audio526201.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle button by mode: SEQUENTIAL resets the drawable and uses the inactive tint,
     * SHUFFLE keeps the drawable with the primary colour. Nothing happens while the controls are
     * not inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int filterColor;
            switch(shuffleMode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                filterColor = this.tintColorValue;
                break;
            case SHUFFLE:
                filterColor = this.primaryColor;
                break;
            default:
                shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(this.tintColorValue, Mode.SRC_IN);
                return;
            }

            shuffleView.setColorFilter(filterColor, Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode wherever it is held: this activity's list, the service's list, the
     * button and the PLAYLIST_MODE preference, then shows the feedback text when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders at once; for SEQUENTIAL only the mode field is set here
            // and no reorder call is made.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.service != null ? this.service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from this activity's
            // list, or when the activity has no list, so one shared object is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name because getShuffleMode reads it back with valueOf;
                // commit writes synchronously before the method returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            this.showToast(feedback);
        }

    }

    /**
     * Swaps and tints the repeat icon: OFF shows the plain icon with the inactive tint, ONE_TRACK
     * the repeat-one icon and ALL_TRACKS the plain icon, both with the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int filterColor;
            switch(repeatMode) {
            case OFF:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                filterColor = this.tintColorValue;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                filterColor = this.primaryColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                filterColor = this.primaryColor;
                break;
            default:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(this.tintColorValue, Mode.SRC_IN);
                return;
            }

            repeatView.setColorFilter(filterColor, Mode.SRC_IN);
        }

    }

    /**
     * Applies a repeat mode to the service, this activity's list, the button and the REPEAT_MODE
     * preference, then shows non-empty feedback. The service receives it through setRepeatMode
     * rather than through a field on its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (this.service != null) {
            this.service.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name because getRepeatMode parses it back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            this.showToast(feedback);
        }

    }

    /**
     * Both buttons report to okListener, which tells them apart by the which value; dismissing
     * with back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this activity's list; in
     * every other case the play button is shown. The buttons are found lazily because the controls
     * are inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showWidgets = playing && this.isServicePlayingThis();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showWidgets) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showWidgets) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Static so PlaylistCacheTask can call it from its background thread with its activity. It is
     * true only when the cache service is bound and path names a file that exists on disk; a null
     * or empty path gives false.
     */
    private static boolean isCachedFile(Audio526201 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    // The finished lookup is dropped, so a cancel or a saved state no longer refers to it.
    void closeInfo() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    // A new result opens at the top. Only a restored dialog reuses the saved offset.
    void trackInfoReady() {
        this.infoScrollY = 0;
    }

    /**
     * True for a non-null html that differs from lastHtml. While lastHtml is null, every non-null
     * uri counts as new, so onPrepareDialog fetches metadata over the network.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Parks the sound request and, after the user confirms, opens the system screen where this
     * package can be allowed to change system settings, under request code 50. onActivityResult
     * then continues the request; the negative button, another button value or a cancel clears it.
     */
    private void requestSettingsPermission(int type, int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio526201.this.pendingType = -1;
                    Audio526201.this.pendingTrack = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: uri selects this app on that settings screen.
                    intent.setData(Uri.parse("package:com.lorvedex.maherzain"));
                    Audio526201.this.startActivityForResult(intent, 50);
                    return;
                default:
                    Audio526201.this.pendingType = -1;
                    Audio526201.this.pendingTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio526201.this.pendingType = -1;
                Audio526201.this.pendingTrack = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void setPlaylistFromBroadcast(Playlist newPlaylist) {
        // Needs a bound service and a non-null list; otherwise nothing happens. When the service
        // has no list, the new one is handed over without index matching.
        if (this.service != null && newPlaylist != null) {
            Playlist servicePlaylist = this.service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service's list is a different object from this activity's list, the new
                // list is taken over only if it matches the service's list; otherwise the service
                // keeps its own list and the method returns early.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The new list's current row is copied from the service: the service list's
                    // index is kept when its item is the service's current item, else that item is
                    // searched in the new list, first by item and then by uri. Example: the
                    // service plays index 4 of an outdated list whose uri now sits at index 2,
                    // giving index 2. An index that is not valid in the new list is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.service.getCurrentItem())) {
                        AudioItem current = this.service.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carrying the playback state over keeps the handed-over list in step with what
                // the service is actually doing.
                newPlaylist.playbackState = this.service.getPlaybackState();
            }

            this.service.setPlaylist(newPlaylist);
            // startIndex is reset after each hand-over, as in playTrack and onClick.
            this.service.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the toast is created once with empty text and afterwards
     * only its text changes.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text colour when the
     * argument is -1; if that theme attribute is missing, primaryColor keeps its earlier value.
     * tintColorValue is then derived from the theme and primaryColor. Primary goes to play, pause,
     * prev, next, title and both times; the tint goes to shuffle and repeat. Missing views are
     * skipped.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int tbResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tbResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, tbResId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.tintColorValue = this.primaryColor;
        int tbResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tbResId != 0) {
            this.tintColorValue = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, tbResId), this.primaryColor);
        }

        ImageView playBtn = (ImageView)this.findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)this.findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView curTime = (TextView)this.findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(this.primaryColor);
        }

        ImageView prevBtn = (ImageView)this.findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView)this.findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(this.tintColorValue, Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(this.tintColorValue, Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    /**
     * Checks the request and sends one set-sound job to SetRingtoneService with the item, its
     * playlist folder and the RingtoneManager type. Each failed check shows a long toast instead:
     * storage not mounted, no playlist, invalid row, live stream, or a ringtone on a device
     * without telephony.
     */
    private void setAsSound(int position, int type) {
        String diskState = Environment.getExternalStorageState();
        // mounted is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        if ("mounted".equals(diskState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no file that could become a system sound, so they are
                    // refused with a toast naming the sound type.
                    if (!item.source.isLive()) {
                        if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Lazily finds the total-time label; a missing view only skips the update.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    /**
     * Plays a row: marks it current in this activity's list, hands that list to the service and
     * sends a play intent carrying the index. Nothing is sent unless the adapter has an item at
     * that position and the service is bound. The same intent binds the service when it is not yet
     * bound; otherwise the player UI is refreshed at once.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        TrackListAdapter listAdapter = (TrackListAdapter)this.recycler.getAdapter();
        AudioItem adapterSelection = listAdapter != null ? (AudioItem)listAdapter.getItem(position) : null;
        if (adapterSelection != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.startIndex = 0;
            this.service.setAutoPlay(false);
            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing titleView makes the next refreshPlayerUi take the title from the service
            // instead of keeping the old text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }

    }

    /**
     * Lazily finds the current-time label; stopBlinking only acts once this lookup has happened.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * Lower-cases the literal, giving audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        int resource;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resource = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resource);
    }

    /**
     * Records the text before touching the view, so it is saved even when the controls are not
     * inflated.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }

    }

    /**
     * Asks the playlist manager to build the list from the four resource arrays and save it as
     * JSON afterwards. A Playlist carrying only key, source, modes and owner name is first
     * published as the manager's current list; the busy indicator then stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio526201_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the direct build in onCreate, so both paths name the same list.
        expander.key = "Audio526201/playlist_967063_245788_526201";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerName = this.getClass().getName();
        Playlist emptyPlaylist = expander.build();
        Audio526201_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526201_track_files);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526201_track_titles);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526201_track_descriptions);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526201_track_types);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526201_playlist.json");
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Attaches or updates the adapter, scrolls back to the row saved by savePlaybackState, and
     * then serves any pending auto-play once both the list and the service exist.
     */
    private void refreshList() {
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                // The activity is passed as click and menu listener; the row layout is this
                // screen's own.
                this.recycler.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio526201));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the file returned by
            // getPrefs.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.service != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean serviceIsWithThis = this.playlist.isSameAs(this.service.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is buffering,
                    // or when it is paused on another list. Example: the service paused on this
                    // same list gives no restart, and the request is still consumed.
                    if (this.service.isBuffering() || this.service.isPaused() && !serviceIsWithThis) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // The explicit row is used at most once, whether or not it was played.
                    this.autoPlayTrack = -1;
                } else {
                    // With no request of either kind the method ends here and autoPlayPending is
                    // left as it is.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean serviceIsWithThis = this.playlist.isSameAs(this.service.getPlaylist());
                    if (this.service.isBuffering() || this.service.isPaused() && !serviceIsWithThis) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, shared by every activity that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.lorvedex.maherzain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf throws for a name that is not
     * a RepeatMode, which setRepeatMode never writes. The list and service fallbacks apply only if
     * the preference file comes back null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.service != null) {
                repeatMode = this.service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme for shuffle: the stored PLAYLIST_MODE name, SEQUENTIAL by default, with the
     * list, service and SEQUENTIAL fallbacks only when the file is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.service != null) {
                shuffleMode = this.service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playback state and the current index in this
     * activity's preferences; refreshList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible, as with an empty list, so 0 is stored
            // instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service and the list both exist and the service holds the same list. Playback
     * state is not checked, so a paused or stopped service on this list also counts.
     */
    private boolean isServicePlayingThis() {
        return this.service != null && this.playlist != null ? this.playlist.isSameAs(this.service.getPlaylist()) : false;
    }

    /**
     * Below API level M the permission is granted at install, so true is returned; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Counts as phone-capable when no TelephonyManager is returned; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tManager = (TelephonyManager)this.getSystemService("phone");
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action's view now, or, when the menu is not built yet, sets
     * progressPending so onCreateOptionsMenu does it later.
     */
    private void updateRefreshItem() {
        boolean delay = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            delay = false;
        }

        this.progressPending = delay;
    }

    /**
     * Collapses the refresh action and drops any deferred request, so a later menu build shows no
     * busy state.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Syncs seek bar, times, title and play/pause with the service. The seek bar is looked up on
     * each call, and without it nothing changes. When the service is not on this list, everything
     * resets to 0:00 and the no_track title, blinking stops and the list is redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int totalTime;
            if (this.service != null && this.isServicePlayingThis()) {
                this.seekBar.setEnabled(true);
                if (this.service.hasTrack()) {
                    // The bar's maximum is the duration and its progress the position, so both
                    // come from the same service readings; -1 from the service shows as 0:00.
                    totalTime = this.service.getDuration();
                    this.seekBar.setMax(totalTime);
                    // The title is refreshed only when the view was just looked up, no text is
                    // recorded, or the placeholder is showing, so text set by
                    // NOW_PLAYING_TEXT_CHANGED is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String currentTitle = this.service.getTrackTitle();
                        this.setTrackTitle(currentTitle);
                    }

                    String currentTime;
                    int currentPosition = this.service.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    this.setCurrentTime(currentTime);
                    totalTime = this.service.getDuration();
                    String totalTime1 = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    this.setTotalTime(totalTime1);
                    // The first tick is delayed one second; progressUpdater then keeps reposting
                    // itself while playing.
                    if (this.service.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A listener is installed on each refresh. User drags seek only while the service
                // holds this list, but the time label follows the thumb either way; programmatic
                // changes are ignored through fromTouch.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && Audio526201.this.service != null) {
                            if (Audio526201.this.isServicePlayingThis()) {
                                Audio526201.this.service.seekTo(progress);
                            }

                            Audio526201.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.service.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                String defaultTime = "0:00";
                this.setCurrentTime(defaultTime);
                this.setTotalTime(defaultTime);
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Publishes this list through the manager's static slot and then asks the manager to write it
     * to the JSON file; the slot is set before the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvedex.maherzain.Audio526201.PlaylistManager.action.SAVE", null, this, Audio526201_PlaylistManager.class);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME", "Audio526201_playlist.json");
        Audio526201_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The blinker may leave the label INVISIBLE, so it is made visible again; nothing happens
     * before the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; other positions are played through playTrack.
        if (position >= 0) {
            this.playTrack(position);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Entries encode the action in the group id and carry the row position as item id, which
        // onContextItemSelected decodes. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // info, 11 download and play, 12 download, 13 cancel download, 19 delete download. An
        // invalid row gets no menu at all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem menuItem = this.playlist.getItem(position);
            if (menuItem != null) {
                String title = menuItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since setAsSound refuses ringtones without
            // it.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Remote tracks can be downloaded into the cache when the player type asks for it.
            if (menuItem != null && this.playerType == PlayerType.DOWNLOAD_FIRST && menuItem.source == AudioItem.Source.REMOTE) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio526201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the style name material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestSettingsPermission. The result
        // code is not used; the permission is checked again directly. When granted, the same
        // request continues, which may still ask for storage permission; otherwise the parked
        // request is dropped.
        if (requestCode == 50) {
            boolean canWrite = this.canWriteSettings();
            if (canWrite) {
                if (this.pendingType != -1 && this.pendingTrack != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Transport buttons. Play hands this list to the service first; prev and next go to the
        // service when it holds this list, and otherwise only move this list's current row.
        if (v != null) {
            int v_id = v.getId();
            if (v_id == R.id.play) {
                if (this.service != null) {
                    this.service.setPlaylist(this.playlist);
                    this.service.startIndex = 0;
                    Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    // The current row of this list is played, or row 0 when there is no list.
                    int playIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (v_id == R.id.pause) {
                if (this.service != null) {
                    Intent intent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                    this.startService(intent);
                }
            } else if (v_id == R.id.stop) {
                if (this.service != null) {
                    Intent intent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                    this.startService(intent);
                }
            } else if (v_id == R.id.prev) {
                if (this.isServicePlayingThis()) {
                    Intent intent = new Intent(this.service.getPrevAction(), null, this, this.service.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // Without the service on this list, prev and next only change the current row
                    // and redraw; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v_id == R.id.next) {
                if (this.isServicePlayingThis()) {
                    Intent intent = new Intent(this.service.getNextAction(), null, this, this.service.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v_id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                Playlist.ShuffleMode sMode = this.getShuffleMode();
                String feedback;
                if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    feedback = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, feedback);
                } else {
                    feedback = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, feedback);
                }
            } else if (v_id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced with
                // a toast. Example: a stored ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs text.
                Playlist.RepeatMode rMode = this.getRepeatMode();
                String feedback;
                switch(rMode) {
                case OFF:
                    feedback = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, feedback);
                    break;
                case ONE_TRACK:
                    feedback = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, feedback);
                    break;
                case ALL_TRACKS:
                    feedback = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(Playlist.RepeatMode.OFF, feedback);
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackMenu; -1 marks entries from
        // elsewhere, which go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;
            switch(item.getGroupId()) {
            // Sound entries first need permission to write system settings (request 50) and then
            // storage permission inside setSoundWithPermission; each stage parks the request in
            // pendingType and pendingTrack. The same pattern repeats for groups 2 and 3.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, position);
                    } else {
                        this.requestSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, position);
                    } else {
                        this.requestSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, position);
                    } else {
                        this.requestSettingsPermission(3, position);
                    }
                }
                return true;
            // Share builds the text with buildTrackLabel and offers it to any app that accepts
            // plain text; a missing list or item gives an error toast instead.
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(position);
                        if (playlistItem != null) {
                            String yourTitle = this.buildTrackLabel(playlistItem);
                            if (yourTitle.length() == 0) {
                                yourTitle = this.getString(R.string.listening_to, AppInfo.getTitle(this, this.accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", yourTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            // Parks the item for onPrepareDialog(3), which starts the lookup as the progress
            // dialog is shown.
            case 6:
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    if (playlistItem != null) {
                        playlistItem.source.isLive();
                        this.pendingItem = playlistItem;
                        this.showDialog(3);
                    }
                }
                return true;
            // Download and play: a play intent for this row is wrapped in a PendingIntent that the
            // cache service fires after the download, together with a PendingIntent that reloads
            // the playlist. Live or unplayable items are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isPlayable() && !playlistItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras would otherwise resolve to the existing one
                        // and keep its old extras.
                        int requestId = IdGenerator.next();
                        Playlist forPlaylist = this.playlist;
                        String title = playlistItem.title;
                        intent = new Intent("com.lorvedex.maherzain.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", position);
                        intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                        if (forPlaylist != null) {
                            intent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID", forPlaylist.id);
                        }

                        intent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX", Audio526201_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lorvedex.maherzain.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio526201_PlaylistManager.createLoadIntent(this, "Audio526201_playlist.json");
                        PendingIntent autoIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT", autoIntent);
                        PendingIntent intentReference = PendingIntent.getService(this, requestId, intent, 0);
                        if (intentReference != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (this.cacheService != null) {
                                this.cacheService.download(playlistItem.uri, false, true, intentReference);
                            } else {
                                intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT", intentReference);
                                this.startService(intent);
                            }
                            break;
                        }

                        // Reached only when no PendingIntent could be created for the play
                        // request.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Plain download, queued through the bound service or a DOWNLOAD intent with AUTOPLAY
            // false; live or unplayable items are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isPlayable() && !playlistItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(playlistItem.uri);
                        } else {
                            intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    if (playlistItem != null) {
                        this.cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrack(position);
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service holds.
                if (this.service != null && this.playlist != null && this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.service.startIndex = 0;
                    this.service.setAutoPlay(false);
                    intent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                    this.startService(intent);
                }
                return true;
            case 17:
                if (this.service != null && this.playlist != null && this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.service.startIndex = 0;
                    this.service.setAutoPlay(false);
                    intent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                    this.startService(intent);
                }
                return true;
            case 18:
                // Restart: for the current track, seek to 0 and reset its saved progress; for
                // another row only the saved progress is reset, which needs the cache service. The
                // list is redrawn only after a change.
                if (this.service != null && this.playlist != null) {
                    boolean changesMade = false;
                    if (this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.service.startIndex = 0;
                        this.service.setAutoPlay(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                        }

                        changesMade = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                        changesMade = true;
                    }

                    if (changesMade) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the row's cached file through the bound service or a DELETE intent.
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    if (playlistItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", playlistItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }

            buildEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the playlist. Saved state is read first because it decides the
        // age limit for loading; then the list is built directly from resources, loaded from the
        // saved copy, or, when the manager is already expanding, left to arrive by broadcast.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio526201_activity_title);
        // The controls layout is inflated into the stub; View.NO_ID keeps the ids defined in that
        // layout.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                // The stub is hidden when nothing was inflated.
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // The constructor sets -1, so the accent colour is read once here.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        // Local flag: true when the info dialog was open or a lookup was pending when state was
        // saved.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingInfo = showingInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingInfo = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // -1 means the launching intent asks for no auto-play.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // No new load is started while the manager is already expanding; that result arrives as
        // PLAYLIST_EXPANDED.
        if (!Audio526201_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio526201_track_types, R.array.Audio526201_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge = 0L;
                // Normally a saved copy up to one day old is accepted; when info was showing or
                // pending, 0 is passed instead.
                if (!this.showingInfo && !showingInfo) {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Not expandable: the list is built at once from the resource arrays with the
                // stored modes and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio526201/playlist_967063_245788_526201";
                expander = expander.withResources(this, R.array.Audio526201_track_files, R.array.Audio526201_track_titles, R.array.Audio526201_track_descriptions, R.array.Audio526201_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio526201_track_types, R.array.Audio526201_track_files);
            }

            if (Audio526201_PlaylistManager.isBusyLoading(this)) {
                this.updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attachBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a real
        // one.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the info dialog, id 3 an indeterminate progress shown while a
        // lookup runs. Each is created once and then refreshed in onPrepareDialog on each
        // showDialog, until removeDialog discards it.
        ProgressDialog dialog;
        switch(id) {
        case 2:
            // The view is kept so onPrepareDialog and onSaveInstanceState can reach its text views
            // and scroll view.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio526201.this.showingInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio526201.this.showingInfo = false;
                }
            }).create();
        case 3:
            dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog aborts the lookup and discards the dialog so the next
            // request builds it afresh; with no task running it does nothing.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Audio526201.this.trackInfoTask != null) {
                        Audio526201.this.trackInfoTask.cancel(true);
                        Audio526201.this.trackInfoTask = null;
                        Audio526201.this.pendingItem = null;
                        Audio526201.this.removeDialog(3);
                    }

                }
            });
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar or removed. The refresh action is kept only when
        // refreshNeeded is set, and a busy request made before the menu existed is applied now.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attachBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled, and the item and service references are dropped as the
        // activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.service = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String feedback;
        // Items handled here set handled; anything else goes to the superclass.
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh stores the scroll position and rebuilds the list from resources through the
        // manager, showing the busy indicator meanwhile.
        case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            buildEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                feedback = null;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, feedback);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                feedback = null;
                this.setRepeatMode(Playlist.RepeatMode.OFF, feedback);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                feedback = null;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, feedback);
                handled = true;
            }
            break;
        case R.id.share:
            // Share text comes from the service's current track when it has one: listening_to with
            // the title unless that is the placeholder, plus the uri when showsUri is true.
            // Otherwise the current row of this list is used, and with neither, the app title.
            String title = "";
            if (this.service != null && this.service.hasTrack()) {
                String currentTitle = this.service.getTrackTitle();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                    title = this.getString(R.string.listening_to, currentTitle);
                }

                AudioItem current = this.service.getCurrentItem();
                if (current != null && current.showsUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + current.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                title = this.buildTrackLabel(this.playlist.getCurrentItem());
            }

            if (title.length() == 0) {
                title = this.getString(R.string.listening_to, AppInfo.getTitle(this, this.accentColor));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", title);
            this.startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            feedback = null;
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, feedback);
            break;
        case R.id.shuffle_mode_on:
            feedback = null;
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, feedback);
            break;
        case R.id.stop:
            if (this.service != null) {
                Intent intent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                this.startService(intent);
            }

            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Scroll position and playback state are stored on each pause so refreshList can restore
        // them.
        super.onPause();
        this.savePlaybackState();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 3 starts a lookup for pendingItem; id 2 fills the info dialog from the info fields.
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live item: metadata is fetched from the stream only when isNewHtml reports
                    // its uri as new; otherwise the dialog opens at once with no stream info.
                    if (item.source.isLive()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            final AudioItemTrackInfoListener listener = new AudioItemTrackInfoListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            this.showTrackInfo(item, StreamInfo.none());
                        }
                    } else {
                        this.pendingItem = item;
                        final TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
                        // Asset items are read from the app's assets, prefixed with the playlist
                        // folder. Example: folder audio and uri a.mp3 open audio/a.mp3. When
                        // opening fails, the lookup is dropped and ShowTrackInfoRunnable is posted
                        // instead.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            this.trackInfoTask = task;

                            try {
                                String assetPath = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                task.execute(this.getAssets().openFd(assetPath));
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other non-live items are read from their uri.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (this.handler != null) {
                    // Without a pending item a toast runnable is posted instead of a lookup.
                    this.handler.post(new UnableToGetInfoToastRunnable(this));
                }
            }
        } else if (this.showingInfo && this.trackInfoView != null) {
            // Each section, made of heading, divider and text, is visible only when its text is
            // non-empty; the title falls back to track_has_no_title.
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String titleTextStr = this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title);
                titleText.setText(titleTextStr);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.infoArtist != null && this.infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(this.infoArtist);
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

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(this.infoAlbum);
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

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.infoYear != null && this.infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(this.infoYear);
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

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(this.infoShoutcast);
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

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.infoDescription != null && this.infoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(this.infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, so it runs after the
                    // dialog has laid out its content.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio526201.this.infoScrollY);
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
                    return;
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // reflects preferences rather than the service.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                shuffle = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int modeItemId;
                switch(repeatMode) {
                case OFF:
                default:
                    modeItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    modeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeItemId = R.id.repeat_mode_all;
                }

                repeat = subMenu.findItem(modeItemId);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setSoundWithPermission. Only a granted
        // result sets the sound; a denial, or the empty result arrays returned for an interrupted
        // request, do nothing. The pending request is cleared in every case.
        switch(requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last status decides: after EXPANDED the list is
        // expanded again, after SAVED a saved copy up to one day old is loaded; other statuses
        // leave the list as it is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus pStatus = Audio526201_PlaylistManager.readStatus(this);
            if (pStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (pStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back; both sides must use the same names.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no
        // offset is stored and onCreate restores 0.
        if (this.showingInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start so a changed player preference takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before binding so that a second onStart before the connection
        // arrives does not bind again.
        if (!this.serviceBound && !this.serviceBinding) {
            // serviceBinding is raised before bindService so a second onStart before the
            // connection arrives does not bind again; onStop lowers it after unbinding.
            this.serviceBinding = true;
            Intent intent = new Intent("com.lorvedex.maherzain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them.
        IntentFilter filter;
        if (this.serviceReceiver == null) {
            filter = new IntentFilter("com.lorvedex.maherzain.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvedex.maherzain.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new Audio526201.AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio526201.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Without a bound service this shows the reset state; onServiceConnected refreshes again
        // once the service arrives.
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on each stop unless a save is already running.
        if (this.playlistExpandable && !Audio526201_PlaylistManager.isBusySaving(this)) {
            this.savePlaylist();
        }

        // Cancelling ends the task's loop at its next check and suppresses the redraw in
        // onPostExecute.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Clearing serviceBinding lets the next onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropped views are looked up again after a restart; a null seekBar also ends
        // progressUpdater's reposting.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the bar unchanged; the text colour becomes primaryColor, where
        // -1 means derive it from the theme.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        defaultFlag = true;
        parentChecker = new AndromoActivity.NavigationHelper();
    }

    /**
     * Sets the defaults: -1 marks accentColor, pendingType, pendingTrack, displayRotation and
     * autoPlayTrack as unset, and the service connections, blink runnable and progress updater are
     * built here so they exist before onStart.
     */
    public Audio526201() {
        this.accentColor = -1;
        this.pendingType = -1;
        this.pendingTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.tintColorValue = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder exposes the service through serviceReference; the callback then syncs
                // the UI and reconciles the two playlists.
                Audio526201.this.service = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio526201.this.serviceBound = true;
                Audio526201.this.refreshPlayerUi();
                // Reconnecting while paused on this list resumes the blinking time label.
                if (Audio526201.this.service != null && Audio526201.this.isServicePlayingThis() && Audio526201.this.service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio526201.this.blinker != null) {
                        Audio526201.this.blinker.start();
                    }
                }

                // If the service holds a non-empty list equal to this one, its instance is adopted
                // so both share one object; if its list is missing or empty, this activity's list
                // is given to it. A different non-empty list is left playing untouched.
                if (Audio526201.this.playlist != null && Audio526201.this.service != null) {
                    Playlist servicePlaylist = Audio526201.this.service.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio526201.this.playlist.isSameAs(servicePlaylist)) {
                            Audio526201.this.playlist = servicePlaylist;
                            Audio526201.this.service.startIndex = 0;
                            Audio526201.this.service.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter)Audio526201.this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio526201.this.service.setPlaylist(Audio526201.this.playlist);
                        Audio526201.this.service.startIndex = 0;
                        Audio526201.this.service.setAutoPlay(false);
                    }

                    // A pending auto-play is served now, since both service and list are
                    // available; an explicit row wins over row 0.
                    if (Audio526201.this.autoPlayTrack >= 0) {
                        Audio526201.this.playTrack(Audio526201.this.autoPlayTrack);
                        Audio526201.this.autoPlayTrack = -1;
                        Audio526201.this.autoPlayPending = false;
                    } else if (Audio526201.this.autoPlayPending) {
                        Audio526201.this.playTrack(0);
                        Audio526201.this.autoPlayPending = false;
                    }
                }

                Audio526201.this.updateShuffleIcon(Audio526201.this.getShuffleMode());
                Audio526201.this.updateRepeatIcon(Audio526201.this.getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the service reference stays set.
                Audio526201.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cache file is set and this screen's cache merged before the task starts,
                // since the task reads those entries.
                Audio526201.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio526201.this.cacheBound = true;
                Audio526201.this.cacheService.setCacheFile("audio_cache.dat");
                Audio526201.this.cacheService.mergeCache("Audio526201_cache.dat");
                // The task reaches the activity through a field, which must be set before execute.
                Audio526201.this.cacheTask = new PlaylistCacheTask();
                Audio526201.this.cacheTask.activity = Audio526201.this;
                Audio526201.this.cacheTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Audio526201.this.cacheBound = false;
                Audio526201.this.cacheMonitor = null;
            }
        };
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio526201.this.currentTimeView != null) {
                    // Each tick flips the current-time label to make it blink while paused.
                    Audio526201.this.currentTimeView.setVisibility(Audio526201.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio526201.this.blinkVisible = !Audio526201.this.blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Stops once the service or seek bar is gone, and reposts only while the service
                // is playing, so one tick per second runs during playback.
                if (Audio526201.this.service != null && Audio526201.this.seekBar != null) {
                    int pos = Audio526201.this.service.getPosition();
                    String currentTime;
                    if (pos != -1) {
                        Audio526201.this.seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        Audio526201.this.seekBar.setProgress(pos);
                        currentTime = "0:00";
                    }

                    Audio526201.this.setCurrentTime(currentTime);
                    if (Audio526201.this.service.isPlaying()) {
                        Audio526201.this.seekBar.postDelayed(Audio526201.this.progressUpdater, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Runs on a background thread and walks the activity's list, aligning each cache entry's
     * downloaded flag and state with the file on disk and with the player. It returns true when
     * any entry changed, and onPostExecute then redraws. With a bound player it also sets the
     * current track's state and starts queued downloads; without one only the flag and DOWNLOADED
     * state are reconciled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio526201 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRedraw = false;
            boolean sameAsService = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isDownloadEnabled();
                if (activity.service != null) {
                    sameAsService = activity.playlist.isSameAs(activity.service.getPlaylist());
                    // When the service holds another list, an empty item is compared instead, so
                    // no row counts as playing.
                    AudioItem currentItem = sameAsService ? activity.service.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    boolean synced = false;

                    // isCancelled is checked before each row, so onStop's cancel ends the walk
                    // early.
                    for(int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isPlaying = playlistItem.isSame(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A persistent entry keeps its flag only when cacheEnabled is set
                                    // and its file exists. Otherwise the flag is cleared.
                                    boolean cacheValid = cacheEnabled && isCachedFile(activity, cacheItem.path);
                                    if (!cacheValid) {
                                        activity.cacheService.setItemFlag(url, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValid = cacheEnabled && isCachedFile(activity, cacheItem.path);
                                    if (cacheValid) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.READY);
                                    }

                                    synced = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries begin downloading when downloads are enabled and
                                // the item is playable and not live. Otherwise an entry still
                                // marked PLAYING or STREAMING that is not the service's current
                                // track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isPlayable() && !playlistItem.source.isLive()) {
                                        activity.cacheService.startDownload(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameAsService || !isPlaying)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (sameAsService && isPlaying) {
                                CacheItem.CacheState stateValue;
                                AudioCacheService cacheController;
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        cacheController = activity.cacheService;
                                        stateValue = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheController = activity.cacheService;
                                        stateValue = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.service.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its state and counts as no change.
                                        continue;
                                    }

                                    cacheController = activity.cacheService;
                                    stateValue = CacheItem.CacheState.PAUSED;
                                }

                                cacheController.setItemStatus(url, stateValue);
                                synced = true;
                            }
                        }
                    }

                    needsRedraw = synced;
                } else {
                    // No player bound: only the downloaded flag and the DOWNLOADED state are
                    // reconciled, by the same rules as above.
                    int trackCount = activity.playlist.size();
                    boolean synced = false;

                    for(int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cacheValid = cacheEnabled && isCachedFile(activity, cacheItem.path);
                                    if (cacheValid) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean cacheValid = cacheEnabled && isCachedFile(activity, cacheItem.path);
                                    if (cacheValid) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.READY);
                                    }
                                }

                                synced = true;
                            }
                        }
                    }

                    needsRedraw = synced;
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheController = activity.cacheService;
            }

            // Returned boxed because the task is declared without type arguments.
            return new Boolean(needsRedraw);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean redraw = (Boolean)result;
            // No redraw after cancellation or when nothing changed.
            if (!this.isCancelled() && redraw && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces this
     * activity's list, takes the stored modes and is handed to the service, and a missing saved
     * copy starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            boolean samePlaylist;
            if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // the old one, so the new list is given to it afterwards.
                samePlaylist = Audio526201.this.service != null && (Audio526201.this.service.getPlaylist() == null || Audio526201.this.service.getPlaylist().isSameAs(Audio526201.this.playlist));
                repeatMode = Audio526201.this.getRepeatMode();
                shuffleMode = Audio526201.this.getShuffleMode();
                loadedPlaylist = Audio526201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio526201.this.playlist = loadedPlaylist;
                    Audio526201.this.playlist.repeatMode = repeatMode;
                    Audio526201.this.playlist.shuffleMode = shuffleMode;
                    Audio526201.this.setPlaylistFromBroadcast(Audio526201.this.playlist);
                    Audio526201.this.refreshList();
                    Audio526201.this.updateShuffleIcon(Audio526201.this.getShuffleMode());
                    Audio526201.this.updateRepeatIcon(Audio526201.this.getRepeatMode());
                    // The loaded list is written back through the manager.
                    Audio526201.this.savePlaylist();
                    if (samePlaylist) {
                        Audio526201.this.service.setPlaylist(Audio526201.this.playlist);
                        Audio526201.this.service.startIndex = 0;
                    }

                    // Player UI and blinking are refreshed only after a load; an expansion hides
                    // the busy indicator instead.
                    Audio526201.this.refreshPlayerUi();
                    if (Audio526201.this.service != null && Audio526201.this.isServicePlayingThis() && Audio526201.this.service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio526201.this.blinker != null) {
                            Audio526201.this.blinker.start();
                        }
                    }
                }
            } else if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                Audio526201.this.expandPlaylist();
            } else if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = Audio526201.this.service != null && (Audio526201.this.service.getPlaylist() == null || Audio526201.this.service.getPlaylist().isSameAs(Audio526201.this.playlist));
                repeatMode = Audio526201.this.getRepeatMode();
                shuffleMode = Audio526201.this.getShuffleMode();
                loadedPlaylist = Audio526201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio526201.this.playlist = loadedPlaylist;
                    Audio526201.this.playlist.repeatMode = repeatMode;
                    Audio526201.this.playlist.shuffleMode = shuffleMode;
                    Audio526201.this.setPlaylistFromBroadcast(Audio526201.this.playlist);
                    Audio526201.this.refreshList();
                    Audio526201.this.updateShuffleIcon(Audio526201.this.getShuffleMode());
                    Audio526201.this.updateRepeatIcon(Audio526201.this.getRepeatMode());
                    if (samePlaylist) {
                        Audio526201.this.service.setPlaylist(Audio526201.this.playlist);
                        Audio526201.this.service.startIndex = 0;
                    }
                }

                Audio526201.this.hideRefreshItem();
            } else if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvedex.maherzain.Audio526201.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name outside PlaylistStatus. Only ERROR_EXPANDING hides
                    // the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        Audio526201.this.hideRefreshItem();
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the player's broadcasts, ignoring all of them unless the service
     * holds this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio526201.this.isServicePlayingThis()) {
                if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
                    intent.getIntExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: show the service's title and the pause button, stop blinking and
                    // reset progress to 0:00.
                    case Preparing:
                        if (Audio526201.this.service != null) {
                            String musicTitle = Audio526201.this.service.getTrackTitle();
                            Audio526201.this.setTrackTitle(musicTitle);
                        }

                        Audio526201.this.updatePlayPauseButtons(true);
                        Audio526201.this.stopBlinking();
                        if (Audio526201.this.seekBar != null) {
                            Audio526201.this.seekBar.setProgress(0);
                        }

                        String defaultTime = "0:00";
                        Audio526201.this.setCurrentTime(defaultTime);
                        break;
                    // Stopped: reset progress, show play and stop blinking; a real title is
                    // blanked, while the placeholder stays.
                    case Stopped:
                        if (Audio526201.this.seekBar == null) {
                            Audio526201.this.seekBar = (SeekBar)Audio526201.this.findViewById(R.id.seekbar);
                        }

                        if (Audio526201.this.seekBar != null) {
                            Audio526201.this.seekBar.setProgress(0);
                        }

                        String resetTime = "0:00";
                        Audio526201.this.setCurrentTime(resetTime);
                        Audio526201.this.updatePlayPauseButtons(false);
                        Audio526201.this.stopBlinking();
                        if (Audio526201.this.statusText != null && !Audio526201.this.statusText.equals(Audio526201.this.getString(R.string.no_track))) {
                            Audio526201.this.setTrackTitle("");
                        }
                    default:
                        break;
                    // Playing: full refresh, which also restarts the progress updates.
                    case Playing:
                        Audio526201.this.refreshPlayerUi();
                        Audio526201.this.updatePlayPauseButtons(true);
                        Audio526201.this.stopBlinking();
                        break;
                    // Paused: show play and blink the current time.
                    case Paused:
                        Audio526201.this.updatePlayPauseButtons(false);
                        if (Audio526201.this.blinker != null) {
                            Audio526201.this.blinker.start();
                        }
                    }

                    // The list is redrawn after each state change so rows can show the new state.
                    RecyclerView.Adapter listAdapter = Audio526201.this.recycler.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek reports move the bar and label only when the bar has been looked up.
                    if (Audio526201.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION", 0);
                        Audio526201.this.seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        Audio526201.this.setCurrentTime(time);
                    }
                } else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder; while stopped with a real title shown,
                    // incoming text is blanked.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio526201.this.service != null && Audio526201.this.service.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio526201.this.statusText != null && !Audio526201.this.statusText.equals(Audio526201.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio526201.this.getString(R.string.no_track);
                    }

                    Audio526201.this.setTrackTitle(nowPlayingText);
                } else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a null message changes nothing.
                    String errorMsg = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Audio526201.this.setTrackTitle(errorMsg);
                    }
                }

            }
        }
    }
}
