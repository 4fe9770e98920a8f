/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService handling downloads. onCreate either builds the playlist directly from
 * resource arrays or asks the PlaylistManager service to load or expand it; the manager answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new `playlist` and a refreshed
 * adapter. onStart binds both services and registers three receivers, and onStop saves, unbinds
 * and unregisters them in turn. Controls and context-menu actions become intents to the services,
 * while AudioServiceReceiver reflects player state back into the controls bar. Shuffle and repeat
 * modes persist in a named SharedPreferences file and are pushed into both the activity's and the
 * service's playlist.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the controls bar and as the row-click and row-menu listener
 * handed to TrackListAdapter in refreshAdapter.
 */
public class Audio526198 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener
{
    private static boolean enabledByDefault = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set when the cache service connection reports in, cleared in onStop and on disconnect;
     * onStart binds again whenever it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheServiceBinding cacheBinding;

    /**
     * Request to play the first track once the service and playlist are both ready;
     * onServiceConnected or refreshAdapter consumes and clears it, and onCreate starts it as
     * false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * True when the track arrays describe a playlist that must go through the PlaylistManager
     * (load, expand, save) rather than being built in place; saved across recreation and checked
     * by onRestart and onStop.
     */
    private boolean playlistExpandable;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in each onStart; DOWNLOAD_FIRST adds the download entries
     * to the row context menu for remote tracks.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors whatever setTrackTitle last displayed, so it survives in instance state and lets
     * other code test whether the "no track" text is showing.
     */
    private String statusText;

    private Toast toast = null;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable.
     */
    private boolean needsRefreshAction;

    /**
     * Held so the refresh spinner can be expanded or collapsed from broadcasts; null while the
     * menu does not exist or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Pending request to show the refresh spinner, recorded when the menu item did not exist yet;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean progressActive;

    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private SeekBar seekBar;

    /**
     * Created with the activity, so runnables posted from metadata task callbacks run on the
     * thread that owns the dialogs and views.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;

    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 meaning none; it is played once the
     * service is bound or the adapter is refreshed, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code for the system write-settings screen; it cannot collide with the 1, 2 and 3
     * used as runtime-permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * ringtoneType is the context-menu group: 1 ringtone, 2 notification, 3 alarm. The type and
     * row are stored in the pending fields first, because the permission answer arrives later in
     * onRequestPermissionsResult, which uses the same type as its request code to know what to
     * set.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        // First check for the WRITE_EXTERNAL_STORAGE permission.
        pendingRequestType = ringtoneType;
        pendingRequestTarget = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Rationale dialog: OK proceeds to the system prompt, while Cancel, another button
                // or dismissing the dialog clears the pending pair so a later callback cannot act
                // on a stale row.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestType, still equal to
                                        // ringtoneType here, which onRequestPermissionsResult maps
                                        // back to a RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio526198.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown straight away with the
                // ringtone type as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // Leaves the pending pair in place for onRequestPermissionsResult to use.
            return;
        }

        // We already have permission, so proceed.
        switch (ringtoneType) {
            // Maps groups 1, 2 and 3 to RingtoneManager types; another value starts nothing but
            // still clears the pending pair below.
            case 1:
                startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request has been handled synchronously, so nothing is left pending.
        pendingRequestType = -1;
        pendingRequestTarget = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, with maxAge in
     * milliseconds passed through unchanged; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.lorvedex.maherzain.Audio526198.PlaylistManager.action.LOAD",
                null, this, Audio526198_PlaylistManager.class);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
                "Audio526198_playlist.json");
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Variables related to track info.
    boolean showingTrackInfo;
    /**
     * Written from the metadata fetch failure callback and read on the UI thread, hence volatile;
     * saved across recreation under "LastBad7Html". isDifferentFromLastBadHtml checks a live
     * item's uri against it before a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched for the progress dialog; non-null while a fetch is
     * under way, saved as a parcelable, and its presence at restore makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * These fields feed onPrepareDialog; a null or empty one hides its heading, line and text in
     * the track-info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied when
     * the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * False for a null uri, so a live item without a uri skips fetching and shows the dialog
     * without stream statistics.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Called with a metadata fetch result; clears the task state at once and posts the dialog work
     * to the handler. Example: item title "Radio" and stream title "Song" give a title of "Radio",
     * two line separators, then "Song"; an empty stream title keeps just "Radio".
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfo = "";
                    // StreamInfo.none() is compared by reference as the sentinel for "no
                    // statistics", which leaves the stats text empty and hides that section.
                    if (streamInfo != null && streamInfo != StreamInfo.none()) {
                        String LS = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getStreamTitle().length() > 0
                                ? trackItem.title + LS + LS + streamInfo.getStreamTitle()
                                : trackItem.title;
                        // Builds five separator-joined lines: online or offline status, current
                        // and total listeners, peak, maximum listeners and bitrate, each formatted
                        // from a string resource.
                        trackInfo += getString(streamInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + LS
                                + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(streamInfo.currentListeners),
                                        Integer.valueOf(streamInfo.totalListeners)) + LS
                                + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(streamInfo.peakListeners)) + LS
                                + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(streamInfo.maxListeners)) + LS
                                + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    // The statistics go into the shoutcast section; artist, album and year are
                    // blanked so those sections are hidden for a live stream.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, then updates
     * the icon, persists and toasts. Choosing SHUFFLE reshuffles; SEQUENTIAL only changes the
     * field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is reshuffled only when isSameOrder says it does not already
        // match the activity's freshly shuffled one, or when the activity has no playlist.
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!current.isSameOrder(playlist)) {
                        current.shuffle();
                    }
                } else {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored as the enum name under PREF_PLAYLIST_MODE, which getShuffleMode reads back with
        // valueOf, so it must remain a ShuffleMode constant name; commit writes synchronously.
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and so change the mode without a toast.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Defaults until applyToolbarColors derives both tints from the toolbar theme or the accent
     * color.
     */
    private int selectedIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    // Updates the "Shuffle" indicator icon.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the icon with the selected color and keeps its drawable; the other modes
        // reset the drawable and use the inactive tint. Nothing happens if the layout has no
        // shuffle indicator.
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gate both whether onCreateTrackMenu offers these entries and whether onContextItemSelected
     * acts on them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;

    /**
     * Pushes the mode to the service through its setter and onto the activity's playlist field,
     * then updates the icon, persists under PREF_REPEAT_MODE and toasts when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both with the selected tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers must branch on the button constant passed
     * to onClick; the cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(Audio526198.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The pause button is shown only when isPlaying is true and the service is working on this
     * screen's playlist; in every other case the play button shows. Both buttons are looked up
     * lazily and left alone if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) {
            showPause = isPlayingCurrentPlaylist();
        }

        // The Play button maps to displaying the option to play
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text. Example: title "Song", album "A", artist "B" and no year gives "Song
     * (A, B)"; with no album, "Song (B)". If showsUri is true, a space and the uri follow. Without
     * a title the uri is used alone; a null item gives an empty name inside the listening_to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String uri = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                uri = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Inside the brackets album, artist and year appear in that order, joined by ", ",
                // and empty parts are skipped.
                if (hasAlbum || hasArtist || hasYear) {
                    uri += " (";
                    if (hasAlbum) {
                        uri += album;
                        if (hasArtist) {
                            uri += ", " + artist;
                        }
                        if (hasYear) {
                            uri += ", " + year;
                        }
                    } else if (hasArtist) {
                        uri += artist;
                        if (hasYear) {
                            uri += ", " + year;
                        }
                    } else if (hasYear) {
                        uri += year;
                    }
                    uri += ")";
                }
                if (item.showsUri()) {
                    if (uri.length() > 0) {
                        uri += " ";
                    }
                    uri += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                uri = item.uri;
            }
        }
        // The result is wrapped in the listening_to format string even when the name part is
        // empty.
        return getString(R.string.listening_to, uri);
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved in
     * instance state.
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

    // Updates the seekbar and time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position into the seekbar and time label, then reschedules itself one
        // second later while the service reports playing; it stops rescheduling once playback
        // stops, the service is gone or the seekbar is cleared in onStop.
        public void run() {
            String timeStr;
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeStr = "0:00";
                    }
                    setTimeCurrent(timeStr);
                    if (audioService.isPlaying()) {
                        // Call us again in a second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lazily finds the time view and quietly skips the update if the layout lacks it; setTimeTotal
     * works the same way.
     */
    private void setTimeCurrent(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void setTimeTotal(String timeStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeStr);
        }
    }

    /**
     * The metadata task behind the progress dialog; cancelled when that dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask currentTask;

    /**
     * One Toast is created once and reused, so rapid toggles replace the visible text instead of
     * queueing several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Counts the device as having telephony when no TelephonyManager is returned or its phone type
     * is anything but PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * which is a RingtoneManager type. Before handing the work to SetRingtoneService it needs
     * mounted external storage, a playlist, a valid row, a non-live item, and for ringtones a
     * telephony device; each failed check shows a long toast instead.
     */
    private void startRingtoneService(int position, int which) {
        // A service sets the ringtone, the notification or the alarm sound.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(which)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // We won't even try this on a device that doesn't do telephony.
                    else if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the ringtone type;
                    // its outcome is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE", which);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException otherwise;
     * the callers here pass those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * position is a row of the adapter's playlist. Marks it current, hands the whole playlist to
     * the service and starts a play intent carrying TRACK_INDEX. Needs recyclerView to exist; a
     * missing adapter, item or service means nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio526198.this, audioService.getClass());
                intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view forces the next setTrackTitle to look it up
                // again.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind; onServiceConnected
                // then refreshes the UI. bindRequested stops onStart from binding a second time.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * audioBound is set by the connection callback; bindRequested is set when bindService is
     * called. onStop clears both after unbinding.
     */
    private boolean audioBound;
    private boolean bindRequested;
    /**
     * Connection to AudioService; the binder's serviceReference supplies the service object shared
     * by the rest of the activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Get a reference to the active service.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioBound = true;

            // The UI is refreshed first; if the service is paused on this playlist, the time label
            // starts blinking.
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists: if the service holds a non-empty playlist that
            // isSameAs this one, the activity adopts the service's instance so both share one
            // current index and state; if the service holds none or an empty one, it receives the
            // activity's.
            Playlist current = null;
            if (playlist != null && audioService != null) {
                current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending autoplay runs here, an explicit track before track 0, and is cleared so
                // refreshAdapter does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * On connection the cache file is set, the screen's own cache file is merged into it, and then
     * CacheSyncTask reconciles cached items with the playlist; the file must be set before
     * merging.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Get a reference to the active service.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Audio526198_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio526198.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible so a paused track is visibly
     * marked; blinkVisible holds the state for the next tick.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible)
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !(blinkVisible);
            }
        }
    });

    /**
     * Works only once the time view has been found; the label is made visible so a blink stopped
     * mid-cycle does not leave it hidden.
     */
    private void stopBlink() {
        if (blinkController != null) {
            if (timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, which means the service is working on
     * this list, whether playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty path naming a file that exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service currently holds a different object that isSameAs the new playlist, the
        // current track is carried over: the service's index is kept if it still points at the
        // service's current item, otherwise the item is found in the new list by item and then by
        // uri. Example: service index -1 and current item at row 5 of the new list gives index 5.
        // A service playlist for a different list makes the method return without changes.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.verifyState();
                if (!current.isSameInstance(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // An index with no matching item in the new list stays -1 and is not applied,
                    // as isValidIndex rejects it.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied even when the service already holds this playlist
                // object, before the new playlist is installed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives player broadcasts and ignores every one unless the service is working on this
     * screen's playlist, so another screen's playback does not alter these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
                intent.getIntExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                // The state extra must carry a PlaybackState constant name, as valueOf rejects
                // anything else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing: shows the service's title and the pause button, stops blinking
                    // and resets the seekbar and time label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the seekbar and time, shows play, stops blinking and blanks
                    // the title unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so rows can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seekbar maximum, which
                    // refreshPlayerUi takes from getDuration.
                    int position = intent.getIntExtra("com.lorvedex.maherzain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String seek = TimeFormatter.format(position);
                    setTimeCurrent(seek);
                }
            } else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; while the service is stopped and a real title
                // is showing, a new text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to PlaylistManager results: a loaded or expanded playlist replaces the current one, a
     * failed load falls back to expanding from resources, and an expansion error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: false without a
                // service, true when the service holds no playlist, otherwise whether the
                // service's playlist isSameAs the old one.
                boolean isPlaylistSame = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        isPlaylistSame = audioService.getPlaylist().isSameAs(playlist);
                    } else {
                        isPlaylistSame = true;
                    }
                }
                // Reset the repeat and shuffle modes on the newly loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through this static slot, not through the intent.
                Playlist sharedPlaylist = Audio526198_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // The stored modes are reapplied, as the loaded playlist carries its own
                    // values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When true, audioService is non-null because the flag can only become true
                    // inside the service check, so the service receives the new list outright.
                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistSame = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        isPlaylistSame = audioService.getPlaylist().isSameAs(playlist);
                    } else {
                        isPlaylistSame = true;
                    }
                }
                // Reset the repeat and shuffle modes on the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio526198_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // Same adoption as for a loaded playlist, without saving here, because the
                    // expand request asks the manager to save afterwards.
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden after an expansion whether or not a shared playlist was
                // available.
                hideRefreshMenuItem();
            } else if ("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf; a missing one
                // skips handling.
                String statusStr = intent.getStringExtra("com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds an empty playlist with this screen's key, source, owner name and current modes and
     * puts it in the manager's shared slot, then starts the manager with the resource array ids to
     * fill it; the result arrives as PLAYLIST_EXPANDED and the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.lorvedex.maherzain.Audio526198.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio526198_PlaylistManager.class);
        // We need to set the repeat and shuffle modes for the new playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio526198.this);
        expander.key = "Audio526198/playlist_967063_245788_526198";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // The expander builds an empty shell; the manager fills it from the arrays named in the
        // extras below.
        Playlist playlist = expander.build();
        Audio526198_PlaylistManager.setSharedPlaylist(playlist);
        playlistIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio526198_track_files);
        playlistIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio526198_track_titles);
        playlistIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio526198_track_descriptions);
        playlistIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio526198_track_types);
        playlistIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
                "Audio526198_playlist.json");
        // Asks the manager to save the expanded playlist, which is why the EXPANDED handler does
        // not call savePlaylist.
        playlistIntent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshMenuItem();
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, or swaps
     * in the current playlist; then restores the scroll position and runs any pending autoplay.
     * Does nothing without a recycler view.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(
                    Audio526198.this,
                    Audio526198.this,
                    Audio526198.this,
                    playlist,
                    R.layout.audio_list_row_audio526198);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous location.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // "listIndex" is read from the activity's own preferences via getPreferences(0), a
            // different store from the named file used for shuffle and repeat.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay here starts a track only while the service is buffering, or paused on a
        // different playlist; otherwise the request is dropped. autoPlayTrack is reset in both
        // cases.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isBuffering()
                        || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isBuffering()
                        || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request nothing is cleared.
                return;
            }
            // Reached after either autoplay branch, so a pending request is consumed even when no
            // track was started.
            autoPlayPending = false;
        }
    }

    /**
     * Named private preferences holding the shuffle and repeat modes; distinct from
     * Activity.getPreferences(int), which stores the list position.
     */
    private SharedPreferences getPreferences() {
        return this.getSharedPreferences("com.lorvedex.maherzain.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index; called from onPause and before a manual refresh.
     * Skipped without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the last position.
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // Requires playbackState to be non-null, as its name is stored.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL when none is stored; a stored value that is
     * not a ShuffleMode name makes valueOf throw. The playlist, then service, then SEQUENTIAL
     * fallbacks apply only if no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup for repeat mode: the stored name under PREF_REPEAT_MODE or OFF, with the
     * playlist, service and OFF fallbacks used only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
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
     * Started by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // Brings the cache item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio526198 activity;

        /**
         * Runs off the UI thread. For each playlist item the cache knows, the downloaded flag is
         * cleared when caching is off or the file is gone, and a DOWNLOADED state without the flag
         * gets the flag back or falls to READY. With a service, queued items may start
         * downloading, stale PLAYING or STREAMING items become STOPPED, and the player's current
         * item is marked from the player's state. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean cacheContentChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean downloadEnabled = NetworkState.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is compared against
                    // an empty item, which lets stale PLAYING or STREAMING rows be stopped.
                    AudioItem playerItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSame(playerItem);
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A file marked downloaded stays so only if caching is enabled and the
                            // file still exists; otherwise the flag is cleared.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.path))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    cacheContentChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The state says DOWNLOADED but the flag is off: the flag is set
                                // back when the file exists, otherwise the item is reset to READY
                                // so it can be downloaded again.
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.READY);
                                }
                                cacheContentChanged = true;
                            }
                            // The state checked below is the one on the item fetched before the
                            // updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when downloads are enabled and
                            // the item is playable and not live.
                            if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isPlayable() && !item.source.isLive()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrent)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                cacheContentChanged = true;
                            }
                        }
                        // See if we just landed on the current item.
                        if (isSamePlaylist && isCurrent) {
                            // The current item is marked STREAMING or PLAYING while the player
                            // plays, PAUSED while paused; in any other player state it is skipped
                            // without counting as a change.
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(url,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            cacheContentChanged = true;
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flag and DOWNLOADED state are
                    // reconciled; play states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                // Items not marked downloaded and not in DOWNLOADED state are left
                                // untouched.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.READY);
                                }
                            }
                            cacheContentChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return cacheContentChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean cacheContentChanged) {
            // Runs on the UI thread and redraws the list only when the background pass changed
            // something and the task was not cancelled.
            if (!isCancelled() && cacheContentChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keys in the named preferences file for the persisted repeat and shuffle modes.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * -1 until onCreate resolves it from AppInfo; used for the app title in share text.
     */
    int accentColor = -1;

    /**
     * accent of -1 takes the selected tint from the toolbar theme's text color, if that theme
     * attribute resolves; otherwise the accent is used. The inactive tint starts equal to it and
     * is recomputed from the toolbar theme when that resolves. Playback buttons and labels get the
     * selected tint, the mode indicators the inactive one until their update methods retint them.
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarColors(int accent) {
        if (accent == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                selectedIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            selectedIconColor = accent;
        }

        inactiveIconColor  = selectedIconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResId),
                    selectedIconColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedIconColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedIconColor);
        }
    }

    /**
     * Negative positions are ignored; anything else plays that row.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id encodes the row, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (telephony devices only), 2
     * notification, 3 alarm, 4 share, and 11, 12, 13 and 19 the download entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Remote tracks can be downloaded into the cache when the player type asks for it.
            if (item != null && playerType == PlayerType.DOWNLOAD_FIRST && item.source == AudioItem.Source.REMOTE) {
                // Offered only for remote items when the player type is DOWNLOAD_FIRST.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * On return from the system write-settings screen the permission is checked directly rather
     * than through resultCode; if writing is now allowed and a request is pending it resumes with
     * the storage permission step, otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTarget != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestTarget);                }
            } else {
                pendingRequestType = -1;
                pendingRequestTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Controls bar dispatch. Prev and next go to the service when it is on this playlist,
     * otherwise they move this playlist's current index and redraw; the repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, and the shuffle button toggles between SEQUENTIAL and
     * SHUFFLE.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and plays its current index, or 0 when there
            // is no playlist; nothing happens without a bound service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio526198.this, audioService.getClass());
                    intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio526198.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio526198.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist guarantees audioService is non-null in this branch.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, Audio526198.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio526198.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // Modes are read from preferences, so the cycle continues from the persisted value
                // rather than the service's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action; an id of -1 and unknown
     * groups are left to the superclass. Actions return true whether or not they could act.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem aItem) {
        int position = aItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }
        switch (aItem.getGroupId()) {
            // The play intent is wrapped in a PendingIntent handed to the cache download; it
            // carries the row, owner playlist name, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist.
            case 11: // Download and play when done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null
                            && item.isPlayable()
                            && !item.source.isLive()) {
                        String title;
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, since a PendingIntent with an equal request code and equal
                        // intent would be reused.
                        int requestId = IdGenerator.next();

                        Playlist ownerPlaylist = playlist;
                        title = item.title;

                        Intent playIntent = new Intent("com.lorvedex.maherzain.audio.action.PLAY",
                                null, Audio526198.this, AudioService.class);
                        playIntent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);

                        if (ownerPlaylist != null) {
                            playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_ID",
                                    ownerPlaylist.ownerName);
                        }
                        playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526198_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvedex.maherzain.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio526198_PlaylistManager.createLoadIntent(this,
                                "Audio526198_playlist.json");
                        PendingIntent afterLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT", afterLoadIntent);
                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the uri,
                            // AUTOPLAY true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
                                intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                // With the cache service bound the download is queued directly,
                // otherwise the service is started to do it.
                if (playlist != null) {
                    // Only playable, non-live items are downloaded.
                    AudioItem item = playlist.getItem(position);
                    if (item != null
                            && item.isPlayable()
                            && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13: // Cancel Download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14: // Play
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the row is the current track of the playlist the service is
            // working on.
            case 16: // Pause
                if (audioService != null) {
                    boolean canStop = false;
                    if (playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        canStop = true;
                    }
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio526198.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop uses the same guard as pause: the row must be the service's current track of
            // this playlist.
            case 17: // Stop
                if (audioService != null) {
                    boolean canStop = false;
                    if (playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        canStop = true;
                    }
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio526198.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the service's current row the player seeks to 0 and the stored progress is
            // cleared; for any other row only the stored progress is cleared, which needs the
            // cache service. The list is redrawn when either happened.
            case 18: // Reset
                boolean updated = false;
                // Stop the current selection if it's the current track.
                if (audioService != null && playlist != null) {
                    boolean canStop = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        canStop = true;
                    }
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.lorvedex.maherzain.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Groups 1 to 3 first need permission to write system settings; once that holds,
            // requestRingtonePermission handles storage permission and the actual change.
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the row's now-playing text through ACTION_SEND; a missing item or playlist
            // shows an error toast instead.
            case 4:
                if (showShareMenu) {
                    Intent textShareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String uri = buildNowPlayingText(item);
                            // buildNowPlayingText wraps its result in the listening_to text, so
                            // this fallback to the app title applies only if that wrapping yields
                            // an empty string.
                            if (uri.length() == 0) {
                                uri = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                            }
                            textShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            textShareIntent.setType("text/plain");
                            textShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, uri);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (textShareIntent != null) {
                        startActivity(textShareIntent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isLive();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        return true;
    }

    /**
     * Wires the controls, restores track-info and menu state, reads the autoplay extra and then
     * picks the playlist source. If the manager is idle, an expandable playlist is loaded from its
     * saved file and a plain one is built from the resource arrays at once; if it is busy, its
     * broadcast will deliver the playlist later.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526198_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // one assigned by the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, as it is used without a null check here and
        // in later calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when a track-info fetch was under way at save time; it and an open track-info dialog
        // make the load use a max age of 0.
        boolean reverseRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key names must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                reverseRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a pending spinner request so onCreateOptionsMenu can show it once the menu
            // exists.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When no load or expansion is already running the playlist is obtained here; otherwise
        // the running manager operation will broadcast its result.
        if (!Audio526198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this,
                    R.array.Audio526198_track_types,
                    R.array.Audio526198_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                long maxAge = 0;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value onRestart passes.
                if (!showingTrackInfo && !reverseRestore) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio526198.this);
                expander.key = "Audio526198/playlist_967063_245788_526198";
                Playlist.PlaylistExpander withResources = expander.withResources(Audio526198.this,
                        R.array.Audio526198_track_files,
                        R.array.Audio526198_track_titles,
                        R.array.Audio526198_track_descriptions,
                        R.array.Audio526198_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerName = getClass().getName();
                playlist = withResources.build();
                refreshAdapter();
            }
        } else {
            // Only on a fresh start are the flags recomputed; after recreation the saved values
            // are kept.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Audio526198_track_types,
                        R.array.Audio526198_track_files);
            }
            if (Audio526198_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attachBanner(this, layout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the control tints come from the toolbar theme until onToolbarSwatchReady
        // supplies an accent.
        applyToolbarColors(-1);
    }

    /**
     * Managed-dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    
    /**
     * The track-info dialog inflates its view once and keeps it in trackInfoView for
     * onPrepareDialog to fill; OK or cancel clears showingTrackInfo. Cancelling the progress
     * dialog cancels any running fetch and forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                AlertDialog alertDialog;
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                dialog = alertDialog;
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is forced to show as an action; the refresh item is kept only while
     * needsRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to an AndromoActivity overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attachBanner(this, layout);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position, then re-expands. Share text prefers the service's track
     * title and uri, then this playlist's current item, then the app title. Shuffle items leave
     * handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        boolean handled = false;
        if (menuItemId == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (menuItemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio526198.this, audioService.getClass()));
            }
            handled = true;
        } else if (menuItemId == R.id.share) {
            String uri = "";
            // A title equal to the "no track" text is not shared.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    uri = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.showsUri()) {
                    if (uri.length() > 0) {
                        uri += " ";
                    }
                    uri += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service has no track and this playlist has a current index.
                AudioItem item2 = playlist.getCurrentItem();
                uri = buildNowPlayingText(item2);
            }
            if (uri.length() == 0) {
                uri = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
            }
            Intent textShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            textShareIntent.setType("text/plain");
            textShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, uri);
            startActivity(textShareIntent);

            handled = true;
        } else if (menuItemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (menuItemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        // Unhandled items return whatever the superclass reports.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and playback state on every pause so refreshAdapter can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * For the track-info dialog each section's heading, line and text are shown with its value or
     * hidden when empty. For the progress dialog the fetch starts here: live items use
     * MetadataFetchTask, assets AssetMetadataTask on a file descriptor, other items
     * StreamMetadataTask; their results are posted back through the handler.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is not flagged as showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // An empty title falls back to the track_has_no_title string.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View horzLine = trackInfoView.findViewById(R.id.artist_heading);
                View vertLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                horzLine = trackInfoView.findViewById(R.id.album_heading);
                vertLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                horzLine = trackInfoView.findViewById(R.id.year_heading);
                vertLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                horzLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                vertLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                horzLine = trackInfoView.findViewById(R.id.description_heading);
                vertLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The description is the one section that can be long, so the saved scroll
                        // offset is reapplied here.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (horzLine != null) {
                        horzLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live streams: fetch the stream metadata unless this one failed before.
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            // The pending item is kept while the fetch runs so it survives in
                            // instance state.
                            pendingTrackInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.AudioItemListener() {
                                @Override
                                public void onResult(final StreamInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onFailure(final String html, final int failType) {
                                    lastBadHtml = html;
                                }
                            });
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            // A live item whose uri matches the last failure, or has none, shows
                            // the dialog without stream statistics.
                            showTrackInfo(item, StreamInfo.none());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Shared completion callback for asset and stream lookups; it posts to the
                        // handler to close the progress dialog and fill the dialog fields.
                        ResultProcessor<BookInfo> onInfoLoaded = new ResultProcessor<BookInfo>() {
                            @Override
                            public void onResult(final BookInfo result) {
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            BookInfo trackInfo;
                                            if (result != null) {
                                                trackInfo = result;
                                            } else {
                                                trackInfo = BookInfo.none();
                                            }
                                            // An empty metadata title falls back to the playlist
                                            // item's title.
                                            trackInfoTitle = trackInfo.getTitle();
                                            if (trackInfoTitle.length() == 0) {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoYear = trackInfo.year;
                                            final TrackDescription[] descriptionArray = trackInfo.getTrackInfo();
                                            if (descriptionArray != null && descriptionArray.length > 0) {
                                                StringBuilder descriptionBuilder = new StringBuilder();
                                                int len = descriptionArray.length;
                                                for (int i = 0; i < len; i++) {
                                                    TrackDescription description = descriptionArray[i];
                                                    if (description != null) {
                                                        if (description.description != null) {
                                                            descriptionBuilder.append(description.description);
                                                        }
                                                        // Null entries are skipped; an entry with null text
                                                        // still adds a pair of separators.
                                                        descriptionBuilder.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
                                                    }
                                                }
                                                // Trims the last pair of separators. Example:
                                                // entries "A" and "B" build A, two separators, B,
                                                // two separators; cutting two separator lengths
                                                // leaves A, two separators, B.
                                                if (descriptionBuilder.length() > 0) {
                                                    descriptionBuilder.setLength(descriptionBuilder.length()
                                                            - System.getProperty("line.separator").length() * 2);
                                                }
                                                trackInfoDescription = descriptionBuilder.toString();
                                            } else {
                                                trackInfoDescription = "";
                                            }
                                            // Null hides the statistics section, which applies
                                            // only to live streams.
                                            trackInfoShoutcast = null;
                                            showingTrackInfo = true;
                                            trackInfoScrollY = 0;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are resolved inside the playlist folder: folder "music" with
                        // uri "a.mp3" opens "music/a.mp3"; with no folder the uri is used as is.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(onInfoLoaded);
                            currentTask = task;
                            String uri = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                uri = folderName + "/" + uri;
                            }
                            try {
                                // openFd throws an IOException when the asset cannot be opened as
                                // a descriptor.
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // On failure the dialog still opens, with the item title and empty
                                // metadata.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            BookInfo trackInfo = BookInfo.none();
                                            trackInfoTitle = trackInfo.getTitle();
                                            if (trackInfoTitle.length() == 0) {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            final TrackDescription[] descriptionArray = trackInfo.getTrackInfo();
                                            if (descriptionArray != null && descriptionArray.length > 0) {
                                                StringBuilder descriptionBuilder = new StringBuilder();
                                                int len = descriptionArray.length;
                                                for (int i = 0; i < len; i++) {
                                                    TrackDescription description = descriptionArray[i];
                                                    if (description != null) {
                                                        if (description.description != null) {
                                                            descriptionBuilder.append(description.description);
                                                        }
                                                        descriptionBuilder.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
                                                    }
                                                }
                                                if (descriptionBuilder.length() > 0) {
                                                    descriptionBuilder.setLength(descriptionBuilder.length()
                                                            - System.getProperty("line.separator").length() * 2);
                                                }
                                                trackInfoDescription = descriptionBuilder.toString();
                                            } else {
                                                trackInfoDescription = "";
                                            }
                                            trackInfoShoutcast = null;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read through StreamMetadataTask using their
                            // uri.
                            StreamMetadataTask task = new StreamMetadataTask(onInfoLoaded);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showingTrackInfo = false;
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; SEQUENTIAL checks
     * "off" and any other shuffle mode "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        int optionsMenuResId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                optionsMenuResId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    optionsMenuResId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(optionsMenuResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                optionsMenuResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        optionsMenuResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        optionsMenuResId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(optionsMenuResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types used by requestRingtonePermission; a grant
     * sets that type for the pending row. The pending pair is cleared whatever the outcome,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTarget = -1;
    }

    /**
     * For expandable playlists the ad is refreshed, then the manager's last status decides:
     * EXPANDED re-expands, SAVED reloads with a one-day (86,400,000 ms) max age, other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus state = Audio526198_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Flags that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is captured only while the track-info dialog is showing; the remaining
     * fields are saved as they stand, nulls included.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or already requested, binds the cache service unless
     * bound, and registers the three local receivers, each of which onStop unregisters and nulls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference takes effect when returning to the
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorvedex.maherzain.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.maherzain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvedex.maherzain.broadcast.ERROR");
            // The filters add CATEGORY_DEFAULT, so broadcasts sent to these receivers must include
            // that category to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvedex.maherzain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvedex.maherzain.Audio526198.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Ensure the UI has the state of the player.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers; onStart undoes each step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio526198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared with audioBound so the next onStart binds again.
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and its pending request cleared.
        hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // Apply the toolbar color to the music controls background.
        if (color != -1) {
            // -1 means no swatch color, in which case the background is left as it is while the
            // accent is still applied.
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means nothing pending; otherwise the ringtone type and row being worked on across the
     * permission dialogs and the system settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTarget = -1;

    /**
     * Records the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package, and the answer comes back through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestTarget = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorvedex.maherzain"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTarget = -1;
                    }
                });
    }

    /**
     * Before Android M the permission is granted at install time, so no runtime check is made.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526198_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Without a menu item yet, progressActive stays true so onCreateOptionsMenu can expand the
     * spinner later; once expanded the request is cleared.
     */
    void showRefreshMenuItem() {
        progressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Clears any deferred request as well as collapsing a visible spinner.
     */
    void hideRefreshMenuItem() {
        progressActive = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    /**
     * Re-finds the seekbar and returns if the layout has none. When the service is on this
     * playlist, the seekbar, times and title follow the service; otherwise the controls reset to
     * idle with "no track" and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            String timeStr;
            int position;

            if (audioService.hasTrack()) {
                // The seekbar maximum is the track duration, so positions from the service and
                // broadcasts map directly onto progress.
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the current one only when no title view has been
                // cached, nothing is recorded, or "no track" is showing.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                // Get the last position and review the UI.
                position = audioService.getPosition();
                // Example: position -1 from the service gives progress 0 and "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setTimeCurrent(timeStr);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeStr = TimeFormatter.format(duration);
                } else {
                    timeStr = "0:00";
                }
                setTimeTotal(timeStr);
                // If we've already started, start updating the seekbar.
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater, which keeps rescheduling itself while
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags set the time label, and seek the service only if it is still on this
            // playlist at that moment.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the main UI from the service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist in the manager's shared slot before starting the SAVE request,
     * since the manager reads the playlist from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lorvedex.maherzain.Audio526198.PlaylistManager.action.SAVE",
                null, this, Audio526198_PlaylistManager.class);
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
                "Audio526198_playlist.json");
        Audio526198_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
}
