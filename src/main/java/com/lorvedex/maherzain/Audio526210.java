/*
 * Shows one fixed audio playlist as a scrolling track list, with play, pause, stop, previous and
 * next buttons, a seek bar and shuffle and repeat indicators. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Audio526210_PlaylistManager service, whose
 * results come back as local broadcasts. AudioService (playback) and AudioCacheService (downloads)
 * are bound in onStart and unbound in onStop. When they connect, the activity's playlist and the
 * service's playlist are reconciled through isSameAs checks, so both can end up sharing one
 * Playlist object. Each track's context menu opens an info dialog filled by an asynchronous
 * metadata task, sets the track as a ringtone, notification or alarm sound after a chain of
 * permission steps, shares it, or drives the download cache. Shuffle and repeat choices are stored
 * in a private preferences file and read back whenever a playlist is built or loaded.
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
 * The activity handles clicks on its own playback controls, and handles track clicks and track
 * context menus raised by the TrackListAdapter that refreshPlaylistView creates with this activity
 * as its listener arguments.
 */
public class Audio526210
        extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackMenuListener {

    private static boolean enabled = true;
    /**
     * Holds the swatch colour last passed to onToolbarSwatchReady when it was not -1. It is used
     * only to paint the music controls background.
     */
    private int toolbarColor;

    /**
     * The layout manager is kept so that savePlaybackState can read the first fully visible row
     * and refreshPlaylistView can scroll back to it through the "listIndex" preference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so the
     * next start finds them again, and a null seekBar also ends the progressRunnable loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Almost every
     * playback path checks it for null, because the connection may not have completed yet.
     */
    private AudioService audioService;

    /**
     * Codes 1 to 3 serve both as Android permission request codes and as the value kept in
     * pendingPermissionRequest. requestStorageAndSetRingtone and onRequestPermissionsResult map
     * each code to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_CREATE_RINGTONE = 1, PERMISSION_REQUEST_CREATE_NOTIFICATION_SOUND = 2;
    /**
     * Code 50 is the request code for the system write-settings screen. onActivityResult
     * recognises it and resumes the ringtone flow.
     */
    private static final int PERMISSION_REQUEST_CREATE_ALARM_SOUND = 3, PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * A value of -1 means nothing is pending. The pair survives the rationale dialog, the settings
     * screen and the permission prompt, and every way out of that chain, including cancel, resets
     * both to -1.
     */
    private int pendingPermissionRequest = -1, pendingTrackIndex = -1;

    /**
     * These ids select the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Context menu group ids
    private static final int TYPE_RINGTONE = 1, TYPE_NOTIFICATION_SOUND = 2, TYPE_ALARM_SOUND = 3, TYPE_SHARE = 4;
    /**
     * In the context menu the group id selects the action and the item id carries the track index,
     * so one switch in onContextItemSelected serves every row.
     */
    private static final int TYPE_INFO = 6;
    /**
     * onCreateTrackMenu adds these cache actions only when playerType is DOWNLOAD_FIRST and the
     * track source is REMOTE.
     */
    private static final int TYPE_CACHE_PLAY = 11, TYPE_CACHE = 12, TYPE_CACHE_CANCEL = 13;
    /**
     * TYPE_PAUSE and TYPE_STOP act only when the chosen row is the current item of a playlist the
     * service also holds. Otherwise onContextItemSelected does nothing for them.
     */
    private static final int TYPE_PLAY = 14, TYPE_ALTERNATE_PLAY = 15, TYPE_PAUSE = 16, TYPE_STOP = 17;
    private static final int TYPE_RESET_POSITION = 18, TYPE_CACHE_DELETE = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed to loadPlaylist. onCreate passes
     * 0 instead while a track info dialog is showing or pending.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Reread from PodcastPreferences on every onStart. Only DOWNLOAD_FIRST changes behaviour here,
     * by exposing the cache entries of the context menu.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * May be replaced by the service's own instance in onServiceConnected, or by the playlist
     * manager's result in PlaylistManagerReceiver. Code here therefore re-reads the field instead
     * of holding on to an old reference.
     */
    private Playlist playlist;

    /**
     * One Toast is reused, so quick taps on the shuffle or repeat indicator replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Records that the refresh spinner should turn while the refresh menu item does not exist yet.
     * onCreateOptionsMenu replays it, and it is saved in instance state under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    private MenuItem refreshItem;
    /**
     * True when the playlist is expandable. It decides whether onCreateOptionsMenu keeps the
     * refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * The display rotation read in onCreate. It stays -1 if no display is available.
     */
    private int rotation = -1;
    /**
     * Semi-opaque white with alpha 0xDF until applyToolbarColor derives both colours from the
     * toolbar theme. Active controls use activeColor, and the off state of the shuffle and repeat
     * indicators uses inactiveColor.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need the manager to expand
     * them. It gates saving in onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;

    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Static, so every instance shares one helper. It is used only by isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Flipped by the blinker runnable on each tick, so the current time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding stops onStart from
     * issuing a second bindService while one is still pending. onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding = false;

    /**
     * Each receiver is created and registered with LocalBroadcastManager in onStart and
     * unregistered and nulled in onStop. A null field therefore means the receiver is not
     * registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These feature switches control which context menu entries onCreateTrackMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Created with the thread's default looper when the activity is constructed. It is used to
     * defer dialog removal and the showing of track info until the current callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the launching intent extra "AutoPlayTrack". It is consumed once, then reset to -1
     * by refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayIndex = -1;
    /**
     * Mirrors the text last put in the title view. It is saved across recreation and compared with
     * the no_track string to decide whether a service title may overwrite the title.
     */
    private String statusText;

    // Track information-related fields
    private View trackInfoView;
    /**
     * The track info dialog state lives in these fields so that onSaveInstanceState can store it
     * and onCreate can restore it. onPrepareDialog then redraws the dialog from the fields.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means the "getting track info" step is in
     * progress, and it is parcelled into instance state under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled on destroy or on dialog cancel, and cleared by
     * showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live stream URL in isNewHtml to skip the metadata fetch. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Each time the Blinker runs this runnable, the current time label toggles visibility. It
     * starts on a Paused state and stops through stopBlinking, which also forces the label
     * visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * A private preferences file named after the activity. It holds REPEAT_MODE and PLAYLIST_MODE,
     * apart from getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.lorvedex.maherzain.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. Enum.valueOf throws on an unknown name and never returns
     * null, so the fallbacks below (playlist, then service, then OFF) apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            String name =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Works like getRepeatMode, with SEQUENTIAL as the stored default. The playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            String name =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * The new mode goes to the service, the local playlist, the indicator and then the preferences
     * file, through a synchronous commit. Menu selections pass a null message and stay silent,
     * while indicator taps pass a toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist is shuffled first. The service playlist is reshuffled only when
     * isSameOrder reports that its order differs from the local one; with no local playlist it is
     * always reshuffled. The mode is then shown and persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // When the service already holds the very object the activity shows, the local
                    // shuffle has reordered it. This comparison stops it from being shuffled a
                    // second time into an order the list does not show.
                    shuffle = (! servicePlaylist.isSameOrder(playlist));
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * From API 23 (Marshmallow) changing system sounds needs the user-granted write-settings
     * permission. Older releases are treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony. A missing
     * TelephonyManager leaves the result true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)
                        this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * A URL whose earlier metadata fetch failed is remembered in lastBadHtml. That URL is not
     * fetched again, and the empty info is shown at once.
     */
    private boolean isNewHtml(String uri) {
        // A null uri returns false, so a live item without a URL skips the fetch and shows empty
        // info at once.
        if ((uri != null) && ((! uri.equals(lastBadHtml)))) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the adapter yields an item at index and the service is connected. The
     * playlist is handed to the service and a play command carrying TRACK_INDEX is started, so the
     * service keeps playing after this activity unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter =
                (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Resetting startIndex and turning auto-play off before each explicit command
                // keeps the service from starting another track on its own. The same reset appears
                // before every pause, stop and reset command.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio526210.this,
                                audioService.getClass());
                intent.putExtra("com.lorvedex.maherzain.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updatePlaybackUi treat the title as stale and
                // take the new track's title from the service.
                trackTitleView = null;

                // Without a live binding the UI refresh waits for onServiceConnected.
                // serviceBinding stops onStart from binding a second time meanwhile.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for the ringtone type only, that the device
     * has telephony. Each failure shows a long toast. On success the item, the playlist folder and
     * the type go to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    boolean isLiveStream = audioItem.source.isLive();
                    if (isLiveStream) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony. Only the ringtone type is refused there.
                        if ((! hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while the service is playing and
     * its playlist is this one, so playback of another playlist shows Play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text from the item's fields. For example, title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)". Album "B" and year "1999" without an artist give "Song (B,
     * 1999)". A title alone gives "Song". With no title the uri is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackIntro = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackIntro = title + " (";
                    if (hasArtist) {
                        trackIntro += artist;
                        if (hasAlbum) {
                            trackIntro += ", " + album;
                        }
                        if (hasYear) {
                            trackIntro += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackIntro += album;
                            if (hasYear) {
                                trackIntro += ", " + year;
                            }
                        } else if (hasYear) {
                            trackIntro += year;
                        }
                    }
                    trackIntro += ")";
                } else {
                    trackIntro = title;
                }
                // When showsUri is true the uri follows the title part after one space. The whole
                // text is then wrapped in the listening_to format string.
                if (audioItem.showsUri()) {
                    if (trackIntro.length() > 0) {
                        trackIntro += " ";
                    }
                    trackIntro += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackIntro = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackIntro);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers the Back key and outside touches, which fire neither button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new
                AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title text is still saved
     * in instance state and restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * False whenever the service is not connected or there is no local playlist. Otherwise
     * isSameAs decides whether the service is working on this activity's tracks.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            return ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
        }
        return false;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL, and any other
     * value, resets the shuffle icon and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour and ALL_TRACKS the repeat icon in the active colour, because the tint after
     * the switch overrides the earlier filter. Other values fall back to the inactive repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes through the preferences-first getters, so the indicators match what is
     * stored rather than a playlist that may still be loading.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * When the refresh item already exists, its action view is expanded at once and the flag is
     * cleared. Otherwise progressActive stays true until onCreateOptionsMenu finds the item and
     * calls this method again.
     */
    private void startRefreshSpinner() {
        progressActive = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
    }

    /**
     * Collapses the action view if the menu item exists and always clears the pending flag, so a
     * later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * The intent carries only the file name. The playlist object is handed to the manager through
     * the static setCurrentPlaylist before the SAVE command starts, so that call must come first.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.lorvedex.maherzain.Audio526210.PlaylistManager.action.SAVE",
                        null,
                        Audio526210.this,
                        Audio526210_PlaylistManager.class);
        intent.putExtra(
                "com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
                "Audio526210_playlist.json");
        Audio526210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist shell, carrying the key, the persisted modes and the
     * owner class name, together with the ids of four resource arrays. The manager expands the
     * tracks, saves the result and answers with PLAYLIST_EXPANDED, which stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.lorvedex.maherzain.Audio526210.PlaylistManager.action.EXPAND",
                        null,
                        this.getApplicationContext(),
                        Audio526210_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        // This key matches the one used in onCreate's direct build, so both paths describe the
        // same playlist identity.
        playlistExpander.key = "Audio526210/playlist_967063_245788_526210";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerName = this.getClass().getName();
        Audio526210_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(
                "com.lorvedex.maherzain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio526210_track_files);
        intent.putExtra(
                "com.lorvedex.maherzain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio526210_track_titles);
        intent.putExtra(
                "com.lorvedex.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio526210_track_descriptions);
        intent.putExtra(
                "com.lorvedex.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio526210_track_types);
        intent.putExtra(
                "com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
                "Audio526210_playlist.json");
        intent.putExtra("com.lorvedex.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Does nothing before the recycler exists. The first call creates the adapter and later calls
     * swap in the current playlist. The saved "listIndex" scroll position is then restored, and an
     * auto-play request may start a track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio526210));
        } else {
            TrackListAdapter adapter =
                    (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit autoPlayIndex starts only if the service is stopped, or paused on a
            // different playlist, so a paused track of this same playlist is not restarted. The
            // index is consumed even when nothing plays.
            if (autoPlayIndex >= 0) {
                boolean serviceAndActivityObservePlaylistsTheSame =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && (!serviceAndActivityObservePlaylistsTheSame))) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no index and no pendingAutoPlay flag, nothing further happens. Otherwise
                // track 0 starts under the same stopped-or-paused-elsewhere rule.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean serviceAndActivityObservePlaylistsTheSame =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && (!serviceAndActivityObservePlaylistsTheSame))) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The seek bar is looked up on every call. If the service is playing this playlist with a
     * track loaded, the maximum, position, time labels and play/pause state are filled, and a
     * progress tick is scheduled every 1000 ms while playing. Otherwise everything resets to "no
     * track".
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Update UI to reflect playback running
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when the view was not yet cached
                    // or the status is empty or "no track". A text set from a NOW_PLAYING_TEXT
                    // broadcast is therefore not overwritten.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 means the service has none yet, so the bar is set to 0 and
                    // the label reads "0:00". For example, a position of 75000 ms is passed to
                    // TimeFormatter for the label.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    int maximum = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (maximum != -1) {
                        totalTimeText = TimeFormatter.format(maximum);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh. Only user drags are acted on, so
                // programmatic setProgress calls never send the service a seek.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // The label follows the thumb even when the service is playing
                                // another playlist, but the seek is sent only when
                                // isPlayingThisPlaylist holds.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormatter.format(progress));
                                }
                            }
                        });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so that rows stop showing any playing or paused marker for
                // this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than the given age. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent =
                new Intent(
                        "com.lorvedex.maherzain.Audio526210.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio526210_PlaylistManager.class);
        intent.putExtra(
                "com.lorvedex.maherzain.PlaylistManager.extra.FILENAME",
                "Audio526210_playlist.json");
        intent.putExtra(
                "com.lorvedex.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Forces the time label visible after stopping, because the blinker may have stopped on an
     * invisible phase.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Shows position 0 and "0:00", used when playback stops. The total time label is left
     * unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * An rgb of -1 means the toolbar theme's text colour is used. If the theme attribute is
     * missing, activeColor keeps its earlier value. inactiveColor is derived from the theme when
     * possible and otherwise equals activeColor.
     */
    private void applyToolbarColor(int rgb) {
        if (rgb == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                rgb = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                activeColor = rgb;
            }
        } else {
            activeColor = rgb;
        }
        inactiveColor = activeColor;
        // Every control is then tinted: play, pause, previous, next and the labels take the active
        // colour, while both mode indicators start inactive until updateModeIndicators runs.
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Stores the pending request and track and asks the user first. OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then continues
     * with requestStorageAndSetRingtone, while the negative button, any other button or a cancel
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse(
                                                "package:com.lorvedex.maherzain"));
                                startActivityForResult(
                                        intent,
                                        PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The ringtone code is stored as the pending request and used as the permission request code,
     * so onRequestPermissionsResult knows which sound type to set. If storage access is already
     * granted, the sound is set at once and the pending pair is cleared.
     */
    private void requestStorageAndSetRingtone(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the explanation dialog comes
            // first, and only its OK button triggers the system permission prompt. Otherwise the
            // prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio526210.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
            // code sets nothing.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_CREATE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CREATE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CREATE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Skipped entirely when no layout manager exists yet. The list position, and with a playlist
     * its playback state and current index, are written synchronously to the activity's own
     * preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible, so the top is stored instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * On connect, the UI is refreshed and the blinker starts if this playlist is paused. The two
     * playlists are then reconciled: a non-empty service playlist that isSameAs ours replaces
     * ours, so both share one object, while a null or empty one receives ours. A different
     * non-empty playlist is left alone.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service) {
                    ServiceBinder binder =
                            (ServiceBinder) service;
                    audioService = (AudioService) binder.serviceReference.get();
                    serviceBound = true;
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState()
                                    == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }

                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist != null)
                                && servicePlaylist.size() != 0) {
                            if (playlist.isSameAs(servicePlaylist)) {
                                // After this assignment the activity and the service mutate the
                                // same instance, so current index and playback state seen by the
                                // list follow the service directly.
                                playlist = servicePlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                TrackListAdapter adapter =
                                        (TrackListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        // If it's time to auto play, do so
                        if (autoPlayIndex >= 0) {
                            playTrack(autoPlayIndex);
                            autoPlayIndex = -1;
                            pendingAutoPlay = false;
                        } else if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }

                    updateModeIndicators();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    serviceBound = false;
                }
            };

    /**
     * Once the cache service connects, the shared cache file "audio_cache.dat" is selected and
     * this screen's own cache file is merged into it. A CacheSyncTask then reconciles the cached
     * states with the playlist.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service) {
                    ServiceBinder binder =
                            (ServiceBinder) service;
                    audioCacheService = (AudioCacheService) binder.serviceReference.get();
                    cacheBound = true;
                    // The shared cache file is set and the per-screen cache file merged into it as
                    // soon as the cache service connects.
                    audioCacheService.setCacheFile("audio_cache.dat");
                    audioCacheService.mergeCache(
                            "Audio526210_cache.dat");
                    cacheTask = new CacheSyncTask();
                    // The task reads the playlist and both services through this reference, so it
                    // must be set before execute.
                    cacheTask.activity = Audio526210.this;
                    cacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Clearing cacheBound lets the next onStart bind again.
                    cacheBound = false;
                    cacheBinding = null;
                }
            };

    private CacheServiceBinding cacheBinding;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Reschedules itself every 1000 ms only while the service reports playing. The loop ends after
     * a pause or stop, and also once onStop nulls seekBar or the service reference is gone.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int progress = audioService.getPosition();
                            String timeText = "0:00";
                            if (progress != -1) {
                                seekBar.setProgress(progress);
                                timeText = TimeFormatter.format(progress);
                            } else {
                                seekBar.setProgress(progress);
                            }
                            setCurrentTimeText(timeText);
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * The share item is pinned to the action bar, or removed when shareMenuVisible is false. The
     * refresh item is kept only when needRefreshAction holds, and a spinner request made before
     * the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before the menu opens, the shuffle and repeat sub-menus mark the entries that match the
     * persisted modes. For example, a stored ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int id =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem submenuItem = subMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526210_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent screen is reachable only when the shared navigation helper reports it for the
     * "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return (navigationHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the track index as the item id and the action type as the group
        // id, as added in onCreateTrackMenu.
        int trackIndex = item.getItemId();
        // An item id of -1 does not name a track row, so the item goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
            // Remembers the item and opens the progress dialog. The actual fetch starts in
            // onPrepareDialog, and its result reaches showTrackInfo.
            case TYPE_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean liveRadio = (audioItem.source.isLive());
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case TYPE_RINGTONE:
                // Setting any system sound needs two permissions in sequence. The write-settings
                // check comes first, and storage permission follows inside
                // requestStorageAndSetRingtone.
                if (ringtoneEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_CREATE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CREATE_RINGTONE, trackIndex);
                    }
                }
                break;

            case TYPE_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_CREATE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CREATE_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case TYPE_ALARM_SOUND:
                if (alarmEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_CREATE_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CREATE_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case TYPE_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to a listening_to text built from the app title when the
                            // built text is empty.
                            if (text.length() == 0) {
                                text =
                                        getString(
                                                R.string.listening_to,
                                                AppInfo.getTitle(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case TYPE_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Offered only for playable, non-live items. The download is started together
                    // with a PendingIntent that asks AudioService to play this track, so playback
                    // can follow the finished download.
                    if ((audioItem != null) && audioItem.isPlayable() && (! audioItem.source.isLive())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0 Android returns an existing matching PendingIntent unchanged and
                        // keeps its old extras, so distinct codes make each one keep its own track
                        // index and title.
                        int autoPlayRequestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent =
                                new Intent(
                                        "com.lorvedex.maherzain.audio.action.PLAY",
                                        null,
                                        Audio526210.this,
                                        AudioService.class);
                        autoPlayIntent.putExtra(
                                "com.lorvedex.maherzain.extra.TRACK_INDEX",
                                trackIndex);
                        autoPlayIntent.putExtra(
                                "com.lorvedex.maherzain.extra.PLAYER_TYPE",
                                0);
                        if (activePlaylist != null) {
                            autoPlayIntent.putExtra(
                                    "com.lorvedex.maherzain.extra.PLAYLIST_ID",
                                    activePlaylist.ownerName);
                        }
                        autoPlayIntent.putExtra(
                                "com.lorvedex.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526210_PlaylistManager.getActionPrefix());
                        if ((title != null) && (! title.isEmpty())) {
                            autoPlayIntent.putExtra(
                                    "com.lorvedex.maherzain.extra.TITLE",
                                    title);
                        }
                        // A second PendingIntent, able to reload the saved playlist file, rides
                        // inside the play intent together with the owner name and the manager
                        // prefix.
                        Intent loadIntent =
                                Audio526210_PlaylistManager.createLoadIntent(
                                        Audio526210.this,
                                        "Audio526210_playlist.json");
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(
                                        Audio526210.this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0);
                        autoPlayIntent.putExtra(
                                "com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(
                                        Audio526210.this,
                                        autoPlayRequestCode,
                                        autoPlayIntent,
                                        0);
                        if (autoPlayPendingIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise an explicit DOWNLOAD intent carries the URI, the auto-play
                            // flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        autoPlayPendingIntent);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.lorvedex.maherzain.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case TYPE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isPlayable() && (! audioItem.source.isLive())) {
                        // Queues a plain download with no playback afterwards. It uses the bound
                        // service when available, or else starts the cache service with AUTOPLAY
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.lorvedex.maherzain.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case TYPE_CACHE_CANCEL:
                // Cancelling needs a bound cache service. There is no intent fallback, so the
                // entry does nothing before the connection is made.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case TYPE_PLAY:
            case TYPE_ALTERNATE_PLAY:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case TYPE_PAUSE:
                // Pause and stop are sent only when the row is the current track of the playlist
                // the service is playing, so choosing them on another row has no effect.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio526210.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case TYPE_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio526210.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case TYPE_RESET_POSITION:
                // For the track the service is playing now, the service seeks to 0 and the stored
                // cache progress is reset. For any other track only the cache progress is reset,
                // if the cache service is bound. The list redraws only when something was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemKey(trackIndex),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemKey(trackIndex),
                                0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case TYPE_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when the service is not connected.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.lorvedex.maherzain.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, reads the
     * auto-play extra and obtains the playlist. A direct build is shown at once. An expandable
     * playlist is loaded from its file, or left to a manager job already running from an earlier
     * instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio526210_activity_title);

        // The music controls come from a ViewStub. If nothing inflates, the stub is hidden so its
        // space collapses.
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null) {
                stubView.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the recycler's own size, which lets RecyclerView skip relayout
        // of the whole view on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean trackInfoPending = false;
        // These keys match those written in onSaveInstanceState, so renaming one side alone would
        // silently lose that state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingItem != null);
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayIndex =
                    intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When no manager job is running, an expandable playlist is loaded from its saved file. A
        // plain one is built straight from the four resource arrays and shown at once.
        if (! Audio526210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio526210_track_types,
                            R.array.Audio526210_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed instead of one day while a track info dialog is showing
                // or being fetched.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : ONE_DAY;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio526210/playlist_967063_245788_526210";
                playlistExpander =
                        playlistExpander.withResources(
                                this,
                                R.array.Audio526210_track_files,
                                R.array.Audio526210_track_titles,
                                R.array.Audio526210_track_descriptions,
                                R.array.Audio526210_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerName = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, no new job is started and its broadcast will
            // deliver the playlist. A fresh start recomputes expandability, while a recreated
            // activity keeps the saved value, and the spinner resumes if an expansion is under
            // way.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio526210_track_types,
                                R.array.Audio526210_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio526210_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attachBanner(this, layout);
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Cancels any running metadata task and drops the pending item and the service reference
     * before the activity is destroyed.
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

    /**
     * The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset. Closing it by OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                return dialog;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a fresh instance and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                return progressDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, each of artist, album, year, stream status and description shows its
     * heading, divider and text only when the value is non-empty. For the progress dialog, the
     * fetch matching the pending item's kind is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case AUDIO_TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title =
                                    ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title);
                            titleText.setText(title);
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable, because
                                // the text must be laid out before the ScrollView can reach that
                                // position.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // With no pending item there is nothing to fetch, so the dialog is removed. The
                // removal is posted so it runs after this prepare call has returned.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }

                boolean liveRadio =
                        pendingItem.source.isLive();
                // Live stream metadata comes from MetadataFetchTask unless isNewHtml rejects the
                // URL, in which case empty info is shown at once.
                if (liveRadio) {
                    final AudioItem audioItem = pendingItem;
                    String uri = audioItem.uri;
                    if (isNewHtml(uri)) {
                        pendingItem = audioItem;
                        MetadataFetchTask.AudioItemListener listener =
                                new Audio526210MetadataListener(this, audioItem);
                        MetadataFetchTask infoTask = new MetadataFetchTask(listener);
                        pendingTask = infoTask;
                        infoTask.execute(uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.none());
                    }
                } else {
                    final AudioItem audioItem = pendingItem;
                    pendingItem = audioItem;
                    ResultProcessor<BookInfo> listener =
                            new Audio526210InfoCallback(this, audioItem);
                    // Asset tracks are read through a file descriptor opened from the app's
                    // assets. Other tracks go to StreamMetadataTask with their uri.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String trackFile =
                                    audioItem.uri;
                            boolean hasFolder =
                                    ((playlistFolder != null)
                                            && (!"".equals(playlistFolder)));
                            // A non-empty playlist folder is prefixed to the uri. For example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (hasFolder) {
                                trackFile = playlistFolder + "/" + trackFile;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(trackFile);
                            assetTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(audioItem, StreamInfo.none());
                                            }
                                        });
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the pending fetch and then, on the handler, swaps the progress dialog for the info
     * dialog. Live stream info fills the status section. Without info only the title and
     * description are set, and artist, album and year are always cleared.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            String lineBreak = System.getProperty("line.separator");
                            String trackDescription = "";
                            // The stream title goes below the track title after a blank line. The
                            // status section lists online or offline, current and total listeners,
                            // peak listeners, maximum listeners and bitrate, one per line.
                            if ((info != null) && (info != StreamInfo.none())) {
                                if (info.getStreamTitle().length() > 0) {
                                    trackInfoTitle = audioItem.title
                                            + lineBreak
                                            + lineBreak
                                            + info.getStreamTitle();
                                } else {
                                    trackInfoTitle = audioItem.title;
                                }
                                String connected =
                                        getString(
                                                info.online != 0
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline);
                                String currentListeners =
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.totalListeners);
                                String peakListeners =
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners);
                                String maxListeners =
                                        getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners);
                                String bitrate =
                                        getString(
                                                R.string.metadata_bitrate,
                                                info.bitrate);
                                trackDescription =
                                        connected
                                                + lineBreak
                                                + currentListeners
                                                + lineBreak
                                                + peakListeners
                                                + lineBreak
                                                + maxListeners
                                                + lineBreak
                                                + bitrate;
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            trackInfoShoutcast = trackDescription;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            // The scroll offset resets to the top so a newly shown description
                            // starts at its first line.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(AUDIO_TRACK_INFO_DIALOG);
                            isNewHtml(audioItem.uri);
                        }
                    });
        }
    }

    /**
     * An invalid index gets an empty menu. Each entry's item id is the row index, so
     * onContextItemSelected can recover the track. The ringtone entry also needs telephony,
     * matching the check in setRingtone.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(TYPE_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(TYPE_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(TYPE_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(TYPE_SHARE, index, 0, R.string.audio_context_menu_share);
                }
                // Remote tracks can be downloaded into the cache when the player type asks for it.
                if (audioItem != null && playerType == PlayerType.DOWNLOAD_FIRST && audioItem.source == AudioItem.Source.REMOTE) {
                    menu.add(TYPE_CACHE_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(TYPE_CACHE, index, 0, R.string.audio_context_menu_download);
                    menu.add(TYPE_CACHE_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(TYPE_CACHE_DELETE, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, which a list gives for positions without a row, are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The share text comes from the service's current track: listening_to with its title,
            // unless that title is empty or "no track", plus the uri when the item shows it.
            // Without a service track, the playlist's current item is used, and the app title is
            // the final fallback.
            case R.id.share:
                handled = true;
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.showsUri()) {
                        if (text.length() > 0) {
                            text = text + " " + audioItem.uri;
                        } else {
                            text = audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat changes are applied only when a playlist exists. Without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            // The list position is saved first, because the expanded playlist replaces the
            // adapter's content and refreshPlaylistView then scrolls back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio526210.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The request code names the sound type, and the track comes from pendingTrackIndex stored
     * before the prompt. The pending pair is cleared afterwards for every code, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CREATE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case PERMISSION_REQUEST_CREATE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case PERMISSION_REQUEST_CREATE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the write-settings screen returns, the grant is checked again. The ringtone flow
     * continues only if both pending values survived, since both are -1 after the dialog was
     * dismissed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list position each time the activity leaves the foreground, and clears the
     * configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing.
     * Otherwise the last stored trackInfoScrollY is not written again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action and BIND_AUTO_CREATE, which creates the service if
     * needed, and binds the cache service. It then registers the three local receivers.
     * updatePlaybackUi runs before the bindings complete, and onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent(
                        "com.lorvedex.maherzain.audio.action.START",
                        null,
                        Audio526210.this,
                        AudioService.class);
                intent.putExtra("com.lorvedex.maherzain.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter(
                            "com.lorvedex.maherzain.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                    "com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                    "com.lorvedex.maherzain.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                    "com.lorvedex.maherzain.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
                    "com.lorvedex.maherzain.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter(
                            "com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                    "com.lorvedex.maherzain.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. The
     * cache sync is cancelled, both services are unbound, all receivers are unregistered and the
     * cached views are dropped, so the progress loop ends.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio526210_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int contrastYIQ) {
        // A swatch colour of -1 leaves the controls background unchanged. contrastYIQ is passed to
        // applyToolbarColor as the colour value.
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(contrastYIQ);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attachBanner(this, layout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status expands again and a
     * SAVED status reloads the file with a one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                    Audio526210_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the current playlist to the service and plays its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio526210.this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.lorvedex.maherzain.extra.TRACK_INDEX",
                            playlist != null
                                    ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.lorvedex.maherzain.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio526210.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio526210.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it is playing this playlist.
                // Otherwise only the local cursor moves and the list redraws, so the next Play
                // starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            Audio526210.this,
                            audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio526210.this,
                            audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(
                            shuffleMode,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(
                            shuffleMode,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, with a matching
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     * STATE_CHANGED updates buttons, blinking and progress for each playback state and then
     * redraws the list. Other actions update the position, the title text or show an error as the
     * title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (! isPlayingThisPlaylist) {
                return;
            }
            if ("com.lorvedex.maherzain.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.lorvedex.maherzain.extra.STATE");
                intent.getIntExtra(
                        "com.lorvedex.maherzain.extra.PLAYER_TYPE",
                        0);
                // Enum.valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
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

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already reads "no track".
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvedex.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra(
                                    "com.lorvedex.maherzain.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". While the service is stopped, a non-empty text
                // is replaced by "" unless the title currently reads "no track", in which case the
                // new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null)
                            && (! statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.lorvedex.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvedex.maherzain.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra(
                                "com.lorvedex.maherzain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvedex.maherzain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded playlist replaces the local one, gets
     * the persisted modes, is merged with the service state and is shown. A failed load falls back
     * to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should receive the new playlist is decided before the local
                // reference changes: yes when the service has none, or when its playlist isSameAs
                // the old local one.
                boolean serviceAndActivityObservePlaylistsTheSame = false;
                if (audioService != null) {
                    boolean noservicePlaylist =
                            ((audioService.getPlaylist() == null));
                    if (noservicePlaylist) {
                        serviceAndActivityObservePlaylistsTheSame = true;
                    } else {
                        serviceAndActivityObservePlaylistsTheSame =
                                audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio526210_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // A loaded playlist is written back to its file here, while an expanded one is
                    // not, since expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (serviceAndActivityObservePlaylistsTheSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState()
                                    == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceAndActivityObservePlaylistsTheSame = false;
                if (audioService != null) {
                    boolean noservicePlaylist =
                            ((audioService.getPlaylist() == null));
                    if (noservicePlaylist) {
                        serviceAndActivityObservePlaylistsTheSame = true;
                    } else {
                        serviceAndActivityObservePlaylistsTheSame =
                                audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio526210_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceAndActivityObservePlaylistsTheSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.lorvedex.maherzain.Audio526210.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra(
                                "com.lorvedex.maherzain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on an unknown status string. Only
                    // ERROR_EXPANDING needs action, because it leaves a spinner turning.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies the service's position into a newly received playlist. If the service already holds
     * this instance, only the playback state is copied. If it holds an equal playlist, its current
     * index is taken. If it holds a different playlist, the service is left untouched. With no
     * service playlist, ours is simply handed over.
     */
    private void mergePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                boolean isEqual = servicePlaylist.isSameInstance(this.playlist);
                if (! isEqual) {
                    boolean isSamePlaylist = servicePlaylist.isSameAs(playlist);
                    if (isSamePlaylist) {
                        int currentTrackIndex = servicePlaylist.getCurrentIndex();
                        // When the service's stored index is -1 or no longer points at its current
                        // item, the item is looked up in the new playlist, first as an item and
                        // then by uri. For example, service index 3 with its current item now at
                        // position 5 gives 5.
                        if ((currentTrackIndex == -1)
                                || (! AudioItem.areSame(
                                servicePlaylist.getItem(currentTrackIndex),
                                audioService.getCurrentItem()))) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                currentTrackIndex = playlist.indexOf(audioItem);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = playlist.indexOf(audioItem.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentTrackIndex)) {
                            playlist.setCurrentIndex(currentTrackIndex);
                        }
                    } else {
                        return;
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A path counts as cached only while the cache service is bound and a file exists at that
     * path.
     */
    private boolean isCachedFile(String filename) {
        return (audioCacheService != null)
                && (filename != null)
                && (filename.length() > 0)
                && new File(filename).exists();
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache record with the files
     * on disk and with the service's playback. It returns whether any record changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio526210 activity;

        @Override
        protected Object doInBackground(Object[] arguments) {
            boolean hasChanges = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameService =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, sameService is false, so the
                    // isCurrent checks below never mark an item as playing or paused.
                    AudioItem currentTrack =
                            sameService
                                    ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (! isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSame(currentTrack);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded loses the flag when caching is
                                    // disabled or its file is gone.
                                    if (! (cacheEnabled && activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        hasChanges = true;
                                    }
                                } else {
                                    // A finished download becomes cached if its file exists.
                                    // Otherwise it falls back to READY.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.isCachedFile(cacheItem.path)) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.READY);
                                        }
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while downloads are allowed, and
                                // only for playable, non-live items. A record still showing
                                // PLAYING or STREAMING for an item that is not current becomes
                                // STOPPED.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isPlayable() && (! item.source.isLive())) {
                                        activity.audioCacheService.startDownload(
                                                item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((! sameService) || (! isCurrent)) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (sameService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                } else {
                                    // Either stopped or uninitialized, so do nothing
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-flag and file checks run. No
                    // download starts and no playback state changes.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (! isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (! (cacheEnabled && activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.READY);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is ignored after cancellation, so a task stopped in onStop never redraws
            // the list.
            boolean hasChanges = ((Boolean) result).booleanValue();
            if (! isCancelled()) {
                if (hasChanges && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Started from cacheConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared in onCreate and after each auto-play attempt. refreshPlaylistView and
     * onServiceConnected start track 0 only while it is true.
     */
    private boolean pendingAutoPlay;
    /**
     * -1 until onCreate resolves it through AppInfo.getAccentColor. It is passed to
     * AppInfo.getTitle when share text falls back to the app title.
     */
    int accentColor = -1;
}
