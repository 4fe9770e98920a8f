/*
 * Runs the same LOAD, SAVE, EXPAND and CANCEL checks against each screen's playlist manager
 * service, with one test instance per row of screens(). Each test starts the manager with
 * Robolectric and sends it intents built from the screen's own action prefix. It then drains the
 * service's worker looper and the main looper, so the work and its broadcasts finish before any
 * assertion runs. Results are read from the broadcasts captured into a list in setUp, and from the
 * manager's static playlist and static status, both reached by reflection.
 */
package com.lorvedex.maherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** LOAD, SAVE, EXPAND and CANCEL of each screen's PlaylistManager, driven through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each row holds the screen id, then the screen whose track arrays feed EXPAND, and the name
     * pattern labels each run with the first of these.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        // Screens 202 and 206 exist only as managers, so they expand with the arrays of 526198.
        return Arrays.asList(new Object[][]{
                {"526198", "526198"},
                {"526199", "526199"},
                {"526200", "526200"},
                {"526201", "526201"},
                {"526202", "526198"},
                {"526203", "526203"},
                {"526204", "526204"},
                {"526205", "526205"},
                {"526206", "526198"},
                {"526207", "526207"},
                {"526208", "526208"},
                {"526209", "526209"},
                {"526210", "526210"}});
    }

    /**
     * Used to find the manager class and to build the prefix.
     */
    private final String screen;
    /**
     * Equal to screen except in the rows that borrow another screen's arrays.
     */
    private final String arrays;
    /**
     * For example, screen 526199 gives the broadcast action
     * com.lorvedex.maherzain.Audio526199.PlaylistManager.broadcast.ERROR.
     */
    private final String prefix;
    /**
     * Unlike actions and broadcasts, extra keys carry no screen id.
     */
    private static final String EXTRA = "com.lorvedex.maherzain.PlaylistManager.extra.";
    private Class<? extends IntentService> managerClass;
    /**
     * The list handed to Device.record; tests read it in the order it was filled, with get(0) as
     * the first broadcast and last() as the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Web web;
    private Context context;

    public PlaylistManagerTest(String screen, String arrays) {
        this.screen = screen;
        this.arrays = arrays;
        this.prefix = "com.lorvedex.maherzain.Audio" + screen + ".PlaylistManager.";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A screen with no matching manager class fails setUp with ClassNotFoundException.
        managerClass = (Class<? extends IntentService>) Class.forName("com.lorvedex.maherzain.Audio" + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR", "PLAYLIST_EXPANDED"})
            filter.addAction(prefix + "broadcast." + b);
        // An intent only matches a filter that holds all of the intent's categories, so adding
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Device.record(context, filter, broadcasts);
        web = new Web();
        // The shared playlist is static, so it is cleared here to give each test the same empty
        // start.
        setShared(null);
    }

    @After
    public void tearDown() {
        web.close();
    }

    // The manager's own static helpers, found by their signatures since each manager names them.
    private Method staticMethod(Class<?> returns, Class<?>... params) {
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), params) && !m.isSynthetic()) {
                m.setAccessible(true);
                return m;
            }
        }
        // Failing with an AssertionError reports a manager that lacks the helper as a test
        // failure.
        throw new AssertionError("no static " + returns.getSimpleName() + " method in " + managerClass);
    }

    private Playlist shared() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void setShared(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    private PlaylistStatus status() throws Exception {
        // The Application held in context is a ContextWrapper at runtime, so it satisfies the
        // helper's parameter type.
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, context);
    }

    private IntentService start() {
        // create() runs onCreate, which sets up the worker looper that deliver reads.
        return Robolectric.buildService(managerClass).create().get();
    }

    /** Delivers the intent as the system does and waits for the worker thread and the broadcasts. */
    static void deliver(IntentService service, Intent intent) {
        // The intent is queued to the worker first. Broadcasts that the worker sends are only
        // dispatched when the main looper is idled afterwards, so the two idles must stay in this
        // order.
        service.onStartCommand(intent, 0, 1);
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        // setClass makes the intent explicit, so it reaches this screen's manager.
        return new Intent(prefix + "action." + action).setClass(context, managerClass);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        android.content.res.Resources res = context.getResources();
        String p = context.getPackageName();
        // Each id is looked up by name in the arrays screen; getIdentifier returns 0 for a missing
        // array. SAVE_AFTER_EXPANDING is true only when a filename is given, so expand(null)
        // expands without saving.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier("Audio" + arrays + "_track_files", "array", p))
                .putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier("Audio" + arrays + "_track_titles", "array", p))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier("Audio" + arrays + "_track_descriptions", "array", p))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier("Audio" + arrays + "_track_types", "array", p))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been received.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertLast(String broadcast, PlaylistStatus status) throws Exception {
        assertEquals(prefix + "broadcast." + broadcast, last().getAction());
        // STATUS is compared only when the broadcast carries it, while the manager's stored status
        // is always checked.
        if (last().hasExtra(EXTRA + "STATUS"))
            assertEquals(status.name(), last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }

    private void seedBase() throws Exception {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(context);
        // This key comes back as the playlist id after expanding.
        base.key = "Audio" + screen + "/test";
        setShared(base.build());
    }

    @Test
    public void expandFetchesTheRemoteListAndSavesIt() throws Exception {
        seedBase();
        // The playback service holds the base playlist, paused; the expanded one takes over its state.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The base playlist is handed to the playback service and marked paused, so the test can
        // check that the state survives the expand.
        audio.setPlaylist(shared());
        shared().playbackState = AudioService.PlaybackState.Paused;
        deliver(start(), expand("expanded.json"));
        audio.onDestroy();
        assertEquals(AudioService.PlaybackState.Paused, shared().playbackState);
        // EXPANDED must come first and SAVED last, because the filename makes the manager save
        // after expanding.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist playlist = shared();
        String[] files = context.getResources().getStringArray(context.getResources()
                .getIdentifier("Audio" + arrays + "_track_files", "array", context.getPackageName()));
        // The radio list is replaced by its two stations, the feed by its one episode.
        assertEquals(files.length + 1, playlist.size());
        AudioItem episode = playlist.getItem(playlist.indexOf("http://podcast.example.com/episode1.mp3"));
        assertEquals("Episode One", episode.title);
        assertEquals(AudioItem.Source.REMOTE, episode.source);
        assertEquals("Audio" + screen + "/test", playlist.id);
        // -1 shows the station list's own entry is gone.
        assertEquals(-1, playlist.indexOf("http://radio.example.com/stations.m3u"));
        AudioItem station = playlist.getItem(playlist.indexOf("http://radio.example.com/two"));
        assertEquals("Station Two", station.title);
        assertTrue(station.source.isLive());
    }

    @Test
    public void saveThenLoadGivesTheSameTracksAndModes() throws Exception {
        seedBase();
        IntentService service = start();
        // Expanding without a filename builds the playlist without saving it.
        deliver(service, expand(null));
        Playlist saved = shared();
        // The modes are set after expanding, so only SAVE can carry them into the file.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        deliver(service, intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // Clearing the shared playlist makes the later LOAD the only source of what is checked
        // next.
        setShared(null);
        deliver(start(), load("list.json"));
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = shared();
        assertEquals(saved.id, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadAnswersStaleMissingAndUnreadable() throws Exception {
        seedBase();
        IntentService service = start();
        // SAVE writes the base playlist seeded just above.
        deliver(service, intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // Older than a maximum age of one millisecond.
        Thread.sleep(5);
        // After sleeping 5 ms the file is older than the 1 ms limit, so LOAD must answer STALE.
        deliver(service, load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        deliver(service, load("missing.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // Mode 0 is MODE_PRIVATE, and the content cannot be parsed as JSON.
        try (FileOutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes());
        }
        deliver(service, load("broken.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // Unlike the three cases above, this one is answered with the ERROR broadcast.
        deliver(service, load(""));
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandFailsWithoutTheListOrABasePlaylist() throws Exception {
        IntentService service = start();
        // With no seedBase, the shared playlist is still the null set in setUp.
        deliver(service, expand(null));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        seedBase();
        // Removing the station list makes the fetch fail even though a base playlist now exists.
        web.pages.remove("/stations.m3u");
        deliver(service, expand(null));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        // After the failure the shared playlist stays set but holds no items.
        assertNotNull(shared());
        assertEquals(0, shared().size());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        seedBase();
        CountDownLatch arrived = new CountDownLatch(1);
        // The test waits on the first latch for the fetch to arrive. The second latch is never
        // counted down here, so the fetch stays held.
        web.held.put("/stations.m3u", new CountDownLatch[]{arrived, new CountDownLatch(1)});
        IntentService service = start();
        // deliver is not used, since idling the worker would wait on the held fetch.
        service.onStartCommand(expand(null), 0, 1);
        // The 10 second bound turns a fetch that never arrives into a failure instead of a hang.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertTrue(isBusy("isExpanding"));
        service.onStartCommand(intent("CANCEL"), 0, 2);
        // Only after CANCEL is sent are both loopers drained, so its broadcast and the stopped
        // expand are both in place when the asserts run.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertFalse(isBusy("isExpanding"));
        // A cancelled expand must send no EXPANDED broadcast.
        assertNull(findBroadcast("PLAYLIST_EXPANDED"));
    }

    /**
     * Calls the manager's static flag method of that name, which takes a ContextWrapper, and
     * unboxes its Boolean result.
     */
    private boolean isBusy(String name) throws Exception {
        Method m = managerClass.getDeclaredMethod(name, ContextWrapper.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(null, context);
    }

    /**
     * Returns the oldest captured broadcast with that name under the screen prefix, or null when
     * none arrived.
     */
    private Intent findBroadcast(String name) {
        for (Intent i : broadcasts)
            if ((prefix + "broadcast." + name).equals(i.getAction()))
                return i;
        return null;
    }
}
