/*
 * Plays one Playlist at a time with a MediaPlayer, driven by start intents (play, pause, stop,
 * next, previous) and by screens bound through ServiceBinder. A static instance lets playlist
 * loaders reach the running service: when a play intent finds no playlist, the service sends the
 * screen's load intent and plays startIndex once the loaded playlist is handed back on the main
 * thread. Each state change is mirrored into the playlist and broadcast locally with the player
 * type, while play, stop and error keep the foreground notice in step.
 */
package com.lorvedex.maherzain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service that every screen hands its playlist to.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared for duration, position and seeking.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.lorvedex.maherzain.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.lorvedex.maherzain.audio.action.PAUSE";
    static final String ACTION_STOP = "com.lorvedex.maherzain.audio.action.STOP";
    static final String ACTION_NEXT = "com.lorvedex.maherzain.audio.action.NEXT";
    static final String ACTION_PREV = "com.lorvedex.maherzain.audio.action.PREV";
    static final String EXTRA_TRACK_INDEX = "com.lorvedex.maherzain.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.lorvedex.maherzain.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorvedex.maherzain.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.lorvedex.maherzain.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.lorvedex.maherzain.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorvedex.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.lorvedex.maherzain.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.lorvedex.maherzain.broadcast.ERROR";
    static final String EXTRA_STATE = "com.lorvedex.maherzain.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.lorvedex.maherzain.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.lorvedex.maherzain.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.lorvedex.maherzain.extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so the
     * static loader callbacks see null when no service is running.
     */
    private static AudioService instance;

    private Playlist playlist;
    /** The track that a playlist handed over while autoplay is on starts with. */
    public int startIndex;
    /**
     * Set when a play intent has to wait for a playlist to load; setPlaylist consumes it once.
     */
    private boolean autoPlay;
    /**
     * Kept from the last start intent that carried EXTRA_PLAYER_TYPE and sent with every state
     * broadcast.
     */
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;

    /**
     * A reloaded copy of the playlist the service plays takes over the service's current track
     * and state, so a screen shows the row that is playing.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // isSameAs decides whether the fresh copy is the playlist already playing; only then are
        // index and state copied, so a different playlist keeps its own.
        if (service != null && loaded != null && loaded.isSameAs(service.playlist)) {
            loaded.setCurrentIndex(service.playlist.getCurrentIndex());
            loaded.playbackState = service.playlist.playbackState;
        }
        // Called for every loaded playlist; playWhenLoaded decides whether it starts playing.
        playWhenLoaded(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** A playlist loaded for a play intent that found the service empty is played on the main thread. */
    private static void playWhenLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // Acts only when a play intent is waiting and no playlist is set yet; posting to the main
        // looper keeps setPlaylist and the MediaPlayer calls on the main thread whatever thread
        // the loader calls from.
        if (service != null && loaded != null && service.autoPlay && service.playlist == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(loaded);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The current value is the default, so an intent without the extra leaves the player type
        // as it was.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // -1 means the intent names no track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With no playlist and no load intent, the last branch calls play, which finds no
            // playlist and stops the service.
            if (playlist == null && loadIntent != null) {
                // The screen is gone: its manager loads the playlist, which then plays this track.
                startIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load intent can no longer be sent, so no playlist will come to consume
                    // autoplay.
                    autoPlay = false;
                }
            } else if (state == PlaybackState.Paused
                    && (index == -1 || playlist.isCurrentIndex(index))) {
                // Resumes rather than restarts when the intent names no track or the current one:
                // a paused track 3 and an intent for index 3 just resume.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // An intent without an index plays startIndex.
                play(index != -1 ? index : startIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Whatever index advance returns goes to play, which stops on an index outside the
            // playlist.
            if (playlist != null)
                play(playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null)
                play(playlist.previous());
        }
        // Not sticky: a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player even when the service is destroyed while preparing or playing.
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With autoplay on, the playlist handed over plays from startIndex at once. */
    public void setPlaylist(Playlist playlist) {
        // Setting the playlist alone does not touch the player.
        this.playlist = playlist;
        if (autoPlay) {
            autoPlay = false;
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, its address when it has none, or "" without a track. */
    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null)
            return "";
        // An empty title falls back to the address: title "" with a stream's uri shows that uri.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public boolean hasTrack() {
        // Preparing and Paused count as having a track; Stopped does not, even while the playlist
        // still has a current item.
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isBuffering() {
        return state == PlaybackState.Preparing;
    }

    /** True when the current track plays from a remote address rather than the app or a file. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && (item.source == AudioItem.Source.REMOTE || item.source.isLive());
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        // Guarded because duration and position are not valid before the player is prepared; in
        // both prepared states player is non-null.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Before preparation the seek is dropped and nothing is broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are reported, so screens always get a mode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /** Starts preparing the playlist's track at index; an index out of the playlist stops. */
    private void play(int index) {
        // The old player goes first, so at most one MediaPlayer exists and a stop on a bad index
        // leaves none behind.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The index is set before the track broadcasts, so receivers reading the current item see
        // the new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcaster.sendBroadcast(text);
        try {
            if (item.isAsset()) {
                // Asset tracks live under the playlist's folder when it has one: folder "audio"
                // and uri "a.mp3" open "audio/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource returns, since the player keeps
                // its own reference.
                afd.close();
            } else {
                // A track downloaded into the screens' cache plays from there when the player
                // type asks for downloads first.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The map is found by the file name the loader registers it under; without that
                // map or a finished download the track plays from its address.
                boolean cached = cache != null && cache.isDownloaded(item.uri)
                        && PodcastPreferences.getPlayerType(this) == PlayerType.DOWNLOAD_FIRST;
                player.setDataSource(cached ? cache.getPath(item.uri) : item.uri);
            }
            // Asynchronous so network tracks do not block the main thread; onPrepared starts
            // playback and onError reports failures.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
            // Foreground from Preparing on, so the service keeps running while a stream buffers.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (IOException e) {
            // An unreadable asset or address reports the error and stops, leaving the state
            // Stopped.
            error();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void error() {
        Intent intent = broadcast(BROADCAST_ERROR);
        // The current track's title goes into the playback_error string shown to the user.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, getTrackTitle()));
        broadcaster.sendBroadcast(intent);
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins as soon as preparation ends; a pause cannot come in between, as
        // ACTION_PAUSE only acts while Playing.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's shuffle and repeat modes; the end of the playlist stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The reason tells advance the track finished on its own rather than by ACTION_NEXT.
        play(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        error();
        return true;
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast of the service gets CATEGORY_DEFAULT here, so receivers filtering on
        // that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // Copied into the playlist so onPlaylistLoaded can hand the state on to a reloaded copy.
        if (playlist != null)
            playlist.playbackState = state;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    /** The current track, as the service's foreground notice. */
    private Notification buildNotification() {
        // Notification channels exist from API 26 on; creating an existing channel again is
        // allowed, so this runs on every play.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // playlist is non-null here, as only play calls this, after checking it.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_playback)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist.title)
                .build();
    }
}
