/*
 * Drives AudioService by hand, as the screens would through their intents and binder. setUp builds
 * the service from the START intent the screens bind with and takes the instance back through its
 * binder. It also records every local broadcast the service sends. Each test feeds intents through
 * onStartCommand and drains the main looper, so broadcasts and state changes have landed before
 * the asserts. Robolectric's MediaPlayer gives every source a length of 1000 ms, so moving the
 * looper clock on by one second plays a track to its end.
 */
package com.lorvedex.maherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through AudioService's intents and binder, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The failure test makes opening this source throw, and it expects playlist track 3 to open
     * it.
     */
    private static final String RADIO = "http://radio.example.com/stations.m3u";
    /**
     * Prefix of every extra key read or written here, such as TRACK_INDEX, STATE or SEEK_POSITION.
     */
    private static final String EXTRA = "com.lorvedex.maherzain.extra.";
    /**
     * Filled in arrival order by the receiver that Device.record registers; states() empties it,
     * so later asserts see only newer broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private Playlist playlist;
    private AudioService service;
    /**
     * Raised before each delivery, so every intent gets a new start id as the system would give.
     */
    private int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each track, asset or remote, is a one-second sound that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // The five broadcast actions the service sends; STATE_CHANGED carries the state name that
        // states() reads.
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.lorvedex.maherzain.broadcast." + b);
        // A filter must list every category an intent carries, so this lets broadcasts tagged
        // DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Device.record(context, filter, broadcasts);
        // The test playlist from the screen's four resource arrays; asserts compare its items by
        // identity with the service's current item.
        playlist = new Playlist.PlaylistExpander(context).withResources(context, R.array.Audio526198_track_files,
                R.array.Audio526198_track_titles, R.array.Audio526198_track_descriptions,
                R.array.Audio526198_track_types).build();
        // Bound as the screens bind it.
        Intent bind = new Intent("com.lorvedex.maherzain.audio.action.START", null, context, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's service reference gives the instance a bound screen would talk to, and
        // every call below goes to that one.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).serviceReference.get();
    }

    private void deliver(Intent intent) {
        // Flags are 0; idling the looper afterwards runs the preparing, state changes and
        // broadcasts the service posts.
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        deliver(new Intent(action, null, context, AudioService.class));
    }

    /**
     * Hands the service the test playlist, resets its start index and turns autoplay off, then
     * sends PLAY. The TRACK_INDEX extra picks the track, and the same index sent again resumes a
     * paused track.
     */
    private void play(int index) {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        deliver(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void complete() {
        // 1000 ms is the length every source was given, so the current track reaches its end and
        // completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Lists the STATE extra of each STATE_CHANGED broadcast in order, then clears every recorded
     * broadcast, state or not.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent b : broadcasts)
            if (b.getAction().endsWith("STATE_CHANGED"))
                states.add(b.getStringExtra(EXTRA + "STATE"));
        broadcasts.clear();
        return states;
    }

    private String[] names(String... states) {
        return states;
    }

    @Test
    public void playsFromAnIndexPausesResumesSeeksSkipsAndStops() {
        play(1);
        assertArrayEquals(names("Preparing", "Playing"), states().toArray());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Noon Tone", service.getTrackTitle());
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // The play button sends the current index: the paused track resumes.
        play(1);
        assertArrayEquals(names("Paused", "Playing"), states().toArray());

        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        // The player's clock may run on a few milliseconds while playing.
        assertTrue(service.getPosition() >= 400 && service.getPosition() < 500);
        // states() emptied the list just before, so the first broadcast since then is the one the
        // seek sends.
        assertEquals(400, broadcasts.get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send(service.getNextAction());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        send(service.getPrevAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Skipping forward and back keeps the playlist's own state at Playing.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        send(service.getStopAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        // After STOP no track is loaded and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionAdvancesByRepeatAndShuffle() {
        int last = playlist.size() - 1;
        play(last);
        complete();
        // With repeat off, finishing the last track stops and clears the current item.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNull(service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(last);
        // ALL_TRACKS wraps from the last index round to item 0.
        complete();
        assertSame(playlist.getItem(0), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Empties earlier broadcasts, so only the replay's states are checked next.
        states();
        complete();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertArrayEquals(names("Preparing", "Playing"), states().toArray());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 leaves no current track, so NEXT starts from the head of the shuffled order.
        playlist.setCurrentIndex(-1);
        // Next from no track plays the first of the shuffled order; completion takes its second.
        send(service.getNextAction());
        AudioItem first = service.getCurrentItem();
        complete();
        assertNotEquals(first, service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsToOpenBroadcastsTheErrorAndStops() {
        // Setting this source on any player throws the IOException from now on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RADIO), new IOException("not found"));
        play(3);
        // The error is expected second to last among the broadcasts, and the first state broadcast
        // of this test is expected to be Stopped.
        Intent error = broadcasts.get(broadcasts.size() - 2);
        assertEquals("com.lorvedex.maherzain.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Radio", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", states().get(0));
    }

    @Test
    public void aPlayIntentWithoutAPlaylistLoadsItThroughItsManagerAndPlays() throws Exception {
        // Saves the playlist as JSON. The PLAY intent carries no playlist, only a pending intent
        // that starts the manager's load for that file.
        new Playlist.PlaylistLoader(playlist).write(context, "Audio526198_playlist.json");
        PendingIntent load = PendingIntent.getService(context, 1,
                Audio526198_PlaylistManager.createLoadIntent(context, "Audio526198_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE);
        deliver(new Intent("com.lorvedex.maherzain.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        // The service fired the pending intent; the started manager intent is taken and run here,
        // so the loaded playlist reaches the service and track 2 plays.
        PlaylistManagerTest.deliver(Robolectric.buildService(Audio526198_PlaylistManager.class).create().get(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getTrackTitle());
    }
}
