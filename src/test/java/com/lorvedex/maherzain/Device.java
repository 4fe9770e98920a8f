package com.lorvedex.maherzain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

/**
 * What a device does for the app under Robolectric: it runs the services the app starts, hands
 * bound screens the playback and cache services, tells the media player how long each source
 * plays, runs background tasks and gives the app a network (Web).
 */
final class Device implements AutoCloseable {
    /**
     * Every source plays this long: 60000 ms, which the screens show as a total of 1:00.
     */
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final Web web;
    final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists a bound intent among the started ones; a bind is no start. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Start ids handed to the shared services by run; the first is 1.
     */
    private int startId;

    /**
     * The static resets and hooks below come before the binds at the end, since a bind creates its
     * service.
     */
    Device() throws Exception {
        web = new Web();
        // A new device: the cache lives in the app's cache folder and holds nothing yet.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every source reports TRACK_MILLIS and a preparation delay of 0, so preparing finishes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Background tasks run on the calling thread when executed, so their results are in before
        // settle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A file descriptor stands for the file it is open on, so a track's tags can be known.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // The descriptor's number, read from its private field.
                int number = ReflectionHelpers.getField(fd, "fd");
                // Reading the link needs /proc/self/fd, as Linux has; the offset keeps sources
                // that share one file apart.
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)) + "@" + offset;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The intents the screens bind with: the playback service's START, the cache's own.
        bind(new Intent("com.lorvedex.maherzain.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /**
     * Any intent not naming AudioService is bound to the cache service. The intent is kept so
     * settle won't run it as a start.
     */
    private void bind(Intent intent) {
        Class<? extends Service> type = AudioService.class.getName().equals(intent.getComponent().getClassName())
                ? AudioService.class : AudioCacheService.class;
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // One instance per class for the whole device, made on first use, so a bound screen and a
        // started command reach the same service.
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<S>) t).create().get());
    }

    /** Keeps each local broadcast that the filter matches. */
    static void record(Context context, IntentFilter filter, List<Intent> broadcasts) {
        // The receiver stays registered while this broadcaster instance lives; close drops that
        // instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Gives an asset track a tag, as its file would carry it. */
    void tagAsset(String name, int key, String value) throws IOException {
        // The tag is keyed like the source the app opens, path@offset through the transform set in
        // the constructor.
        try (AssetFileDescriptor file = app.getAssets().openFd(name)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()), key, value);
        }
    }

    /** Starts a screen as a launcher does and lets the app settle. */
    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup takes the screen through create, start and resume and makes it visible.
        ActivityController<A> controller = Robolectric.buildActivity(screen, launcher).setup();
        settle();
        return controller;
    }

    /** Runs every service the app has started, until none is left, then the main thread's work. */
    void settle() {
        // Main-thread work goes first, since it may start services the loop then picks up. A run
        // can start more, hence the loop.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindIntents.contains(new Intent.FilterComparison(intent)))
                run(intent);
            // Idling after each run lets its broadcasts reach the screens before the next start.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        Class<? extends Service> type;
        try {
            // Started intents must name their class explicitly.
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Each IntentService start gets a new instance whose worker is drained; other services
        // keep one instance and a rising start id.
        if (IntentService.class.isAssignableFrom(type)) {
            PlaylistManagerTest.deliver(Robolectric.buildService((Class<? extends IntentService>) type).create().get(), intent);
        } else {
            service(type).onStartCommand(intent, 0, ++startId);
        }
    }

    @Override
    public void close() {
        web.close();
        // The broadcaster is a process singleton: drop it with this device's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
