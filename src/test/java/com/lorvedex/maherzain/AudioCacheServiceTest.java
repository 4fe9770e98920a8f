/*
 * Drives AudioCacheService under Robolectric against a Web instance serving BODY at the track's
 * path, with each helper service it starts (downloader, loader, saver) run by hand through runNext
 * so steps happen in a fixed order. Broadcasts from the service and the downloader are collected
 * in one list that find and statuses search, and assertions check files under the app's cache
 * directory. Static cache maps and the broadcast singleton are reset after each test so tests do
 * not see each other's state.
 */
package com.lorvedex.maherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Download, cancel, delete, the saved and loaded cache map, and the status queries of AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used here; EXTRA adds "extra." for extras.
     */
    private static final String P = "com.lorvedex.maherzain.";
    private static final String EXTRA = P + "extra.";
    private static final String TRACK = "http://media.example.com/audio/track.mp3";
    /**
     * 20000 bytes, all set to 7 in setUp, served as the track and compared byte for byte after
     * download.
     */
    private static final byte[] BODY = new byte[20000];

    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private Web web;
    /**
     * The tmpdir value from before the test, restored in tearDown.
     */
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A device points java.io.tmpdir at the app's cache directory when it starts the app.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Download paths must then start with the cache directory, which the first test checks.
        System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // One filter catches the downloader's PROGRESS and each AudioCache broadcast; the default
        // category is added so broadcasts sent with it match.
        for (String b : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Device.record(context, filter, broadcasts);
        Arrays.fill(BODY, (byte) 7);
        web = new Web();
        // Only this path is served; clearing pages makes the request fail with 404, as the error
        // test expects.
        web.pages.put("/audio/track.mp3", BODY);
    }

    @After
    public void tearDown() {
        web.close();
        System.setProperty("java.io.tmpdir", tmpdir);
        // The cache maps are static and registered by name, so both names used here are cleared
        // for the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio526198_cache.dat", null);
        // The broadcaster is a process singleton: drop it with the receivers of this test's services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private AudioCacheService start() {
        // Creates the service through its lifecycle without starting it; the tests then call its
        // methods directly.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Runs the next service the app started, as the system would. */
    private IntentService runNext(Class<? extends IntentService> type) {
        // Takes the next start request off the application's queue and checks it is for the
        // expected service before creating and feeding it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, intent).create().get();
        PlaylistManagerTest.deliver(service, intent);
        return service;
    }

    private String download(AudioCacheService service) {
        assertTrue(service.download(TRACK, false, false, null));
        runNext(FileDownloader.class);
        // Returns the path from the first DOWNLOADED broadcast; find keeps the first match, so
        // callers clear broadcasts before a second download.
        return find("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    private Intent find(String name) {
        // Matches by suffix, so "ERROR" finds an AudioCache ERROR and "PROGRESS" the downloader's
        // broadcast.
        for (Intent i : broadcasts)
            if (i.getAction().endsWith(".broadcast." + name))
                return i;
        return null;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(i.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    /** Lets background work (FileDeleter) finish and its result reach the main thread. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, each also running queued main-thread
        // work; fails if done is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        AudioCacheService service = start();
        assertTrue(service.download(TRACK, false, false, null));
        // The service goes to the foreground while a download is queued and leaves it once the
        // download ends, as the later check shows.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runNext(FileDownloader.class);

        String path = find("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(path.startsWith(context.getCacheDir().getPath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        // PROGRESS reports the full body size, 20000 bytes.
        assertEquals(BODY.length, find("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(service.isDownloaded(TRACK));
        assertEquals(path, service.getPath(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file on disk is reused without a download or a new notification.
        broadcasts.clear();
        assertTrue(service.download(TRACK, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        // No FileDownloader was started for the second request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(path, find("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadBroadcastsErrorAndLeavesNoFile() {
        web.pages.clear();
        AudioCacheService service = start();
        assertTrue(service.download(TRACK, false, false, null));
        // The path is taken before the run, so the check afterwards is on the file the download
        // would have written.
        String path = service.getPath(TRACK);
        runNext(FileDownloader.class);

        Intent error = find("ERROR");
        assertEquals(TRACK, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(TRACK).state);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        // The server counts down arrived when the request reaches it and answers only after
        // release counts down, so the cancel lands mid-download.
        web.held.put("/audio/track.mp3", new CountDownLatch[]{arrived, release});
        AudioCacheService service = start();
        service.download(TRACK, false, false, null);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Called directly with start ids 1 and 2 so both requests reach the same downloader
        // instance, the cancel queued while the first is still running.
        downloader.onStartCommand(request, 0, 1);
        assertTrue(arrived.await(10, TimeUnit.SECONDS));

        service.cancelDownload(TRACK);
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        release.countDown();
        // Runs what is left on the downloader's worker looper, then the main looper.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(TRACK).state);
        assertFalse(new File(service.getPath(TRACK)).exists());
        assertNull(find("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = start();
        String path = download(service);
        assertTrue(service.deleteCachedFile(TRACK));
        // Deleting happens in the background, so the test waits for DELETED instead of checking at
        // once.
        idleUntil(() -> find("DELETED") != null);
        assertEquals(path, find("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(TRACK));

        // A file that cannot be deleted (here a folder with a file in it) stays cached.
        broadcasts.clear();
        path = download(service);
        new File(path).delete();
        assertTrue(new File(path, "inside").mkdirs());
        assertTrue(service.deleteCachedFile(TRACK));
        idleUntil(() -> find("ERROR") != null);
        assertEquals(TRACK, find("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(context.getString(R.string.unable_to_delete_file, path), find("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(TRACK));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBackByANewService() throws Exception {
        // A screen's own cache file, saved once its download has finished.
        AudioCacheService first = start();
        // Each call that queues a helper service is followed by runNext for it, since runNext
        // takes requests in the order they were queued.
        first.setCacheFile("Audio526198_cache.dat");
        runNext(AudioCacheLoader.class);
        String path = download(first);
        runNext(AudioCacheSaver.class);
        assertEquals("Audio526198_cache.dat", find("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: the shared file is not there yet, the screen's file is merged into it
        // and deleted.
        AudioCacheService.registerCacheMap("Audio526198_cache.dat", null);
        AudioCacheService second = start();
        second.setCacheFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        assertFalse(second.isDownloaded(TRACK));
        second.mergeCache("Audio526198_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("Audio526198_cache.dat", find("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isDownloaded(TRACK));
        // The screen's file is deleted in the background after the merge, so the test waits for it
        // to disappear.
        idleUntil(() -> !context.getFileStreamPath("Audio526198_cache.dat").exists());

        // The merged map is saved when the service ends and loaded by the next one.
        second.onDestroy();
        runNext(AudioCacheSaver.class);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService third = start();
        third.setCacheFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(third.contains(TRACK));
        assertTrue(third.isDownloaded(TRACK));
        assertEquals(path, third.getPath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, third.getItem(TRACK).state);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundScreenFollowsADownloadItAskedForByIntent() {
        AudioCacheService service = start();
        // The binder's weak reference still resolves because the test holds the service.
        CacheServiceBinding cache = ((ServiceBinder<CacheServiceBinding>) service.onBind(new Intent()))
                .serviceReference.get();
        assertFalse(cache.contains(TRACK));
        // A track the cache has never seen reads as READY with an empty path rather than as null.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).state);
        assertEquals("", cache.getPath(TRACK));

        // The DOWNLOAD action with FROM_URI goes through onStartCommand, and the item is QUEUED
        // before the downloader runs.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", TRACK), 0, 1);
        assertTrue(cache.contains(TRACK));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TRACK).state);
        assertFalse(cache.isDownloaded(TRACK));
        runNext(FileDownloader.class);

        CacheItem item = cache.getItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(find("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"), item.path);
    }
}
