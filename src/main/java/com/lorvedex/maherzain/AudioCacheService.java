/*
 * Keeps the download state of audio items for one named cache file at a time and coordinates the
 * helper services that fetch, save, load and update those items. Callers use the binder or start
 * intents to ask for downloads, deletions or a file switch. The service then starts
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater and learns each outcome
 * through local broadcasts, which it turns into cache status updates and its own AudioCache
 * broadcasts. Maps are shared by file name through a static registry that startSaver fills before
 * a save. A counter of running downloads keeps the service in the foreground, and when it drops to
 * zero any changes are saved.
 */
package com.lorvedex.maherzain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients see this service as a CacheServiceBinding through onBind, and onStartCommand
 * offers the same operations as start-intent actions. The current, saving and loading file names
 * and the download counter live in the fields below and are read and changed by the inner
 * receivers.
 */
public class AudioCacheService extends Service implements CacheServiceBinding {

    /**
     * Registry of cache maps by file name. It is static, so it outlives one service instance and
     * is reachable from other classes through getCacheMap. It is created on first registration, so
     * readers must allow it to be null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Every broadcast sent and received here goes through this in-process manager, so none of them
     * leave the app.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Holds the URIs whose download was started here or reported as in progress. It is set back to
     * null whenever it empties, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock stamps compared by hasChangedSinceSave. lastChangeTime moves on each status
     * change and after a load or merge; lastSaveTime moves only when a save is confirmed.
     */
    private long lastSaveTime, lastChangeTime;
    // Wall-clock time at which the save in savingFile was started.
    private long saveStartTime;
    /**
     * currentFile names the cache file whose map is in cache. savingFile and loadingFile name the
     * file whose save or load is in flight; clearing either to empty when its outcome arrives lets
     * the next request for that name through. queuedFile, when not empty, is loaded once the save
     * in flight ends.
     */
    private String currentFile = "", savingFile, loadingFile, queuedFile = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts started downloads that have not finished. Each finish path lowers it, clamps it at
     * zero and leaves the foreground when it reaches zero.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * If set, this listener is told of each status change after the STATUS_CHANGE broadcast goes
     * out.
     */
    private AudioCacheListener listener;

    public AudioCacheService() {
        super();
    }

    /**
     * Declared before cache so it is already assigned when the cache initializer below runs. Java
     * runs field initializers in textual order, so a later declaration would pass null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean status) {
            // status is the outcome of the delete. A failure becomes an ERROR broadcast whose FILE
            // extra carries the item key rather than a file name.
            if (status)
                broadcastDeleted(key, path);
            else
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as an unnamed map that setCacheFile later names or replaces. Its status listener is
     * attached in onCreate, because statusListener is declared after this field.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to whichever map is current. Each status change therefore marks the cache as
     * changed for the save logic and is rebroadcast to local receivers.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // This stamp is what makes hasChangedSinceSave true, and so what lets
            // saveCurrentIfChanged write the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum name, so receivers compare it against CacheState
            // names.
            intent.putExtra("com.lorvedex.maherzain.extra.STATUS", state.name());
            intent.putExtra("com.lorvedex.maherzain.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the name instead of storing it, because
     * ConcurrentHashMap rejects null values. Registering again under the same name replaces the
     * earlier map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Runs when downloads drop to zero and from onDestroy. It writes the current map under
     * currentFile only if a status change came after the last confirmed save started.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Stores a notfound_ flag for the name in the AudioCacheService preferences, and mergeCache
     * reads it to skip that file. apply updates the in-memory preferences at once and writes to
     * disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name whose save is already in
     * flight. The map is registered first, so getCacheMap finds it under the same name that goes
     * in the FILENAME extra. savingFile and saveStartTime are set before the start, and the SAVED
     * handler matches its result against savingFile.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && (!fileName.equals(savingFile))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.lorvedex.maherzain.extra.FILENAME", fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat turns this into startForegroundService on API 26 and later, and into a
            // plain startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If a map is registered for the name, it is adopted and rewired to this service's listeners.
     * With merge set and a different current map, the current map is first passed to the
     * registered map's merge. If no map is registered, an empty one is registered as a placeholder
     * and a load is started; the LOADED handler later calls back here with merge set. currentFile
     * changes in both cases.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap registered = getCacheMap(fileName);
        if (registered != null) {
            registered.deleteListener = deleteListener;
            registered.cacheListener = statusListener;
            if (merge && cache != null && registered != cache)
                registered.merge(cache);
            cache = registered;
        } else {
            cache = new AudioCacheMap(deleteListener);
            cache.cacheListener = statusListener;
            registerCacheMap(fileName, cache);
            startLoader(fileName);
        }
        currentFile = fileName;
    }

    // True when the cache was modified after the last completed save.
    private boolean hasChangedSinceSave() {
        // Example: a save starts at 100 and a status change comes at 150. When SAVED arrives,
        // lastSaveTime becomes 100, and since 150 > 100 the cache stays marked as changed. Equal
        // stamps count as unchanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification builder once and reuses it, so later updates change only the text
     * and the progress. The audio_cache channel it names is created in onCreate on API 26 and
     * later. setOnlyAlertOnce stops repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which can differ from currentFile when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The set is created lazily and discarded once empty. Adding the same URI twice keeps one
     * entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no message, for failures that carry no
     * text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvedex.maherzain.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Skips a null or empty name and a name whose load is already in flight. loadingFile is set
     * before the start. The loader receiver clears it on LOADED for the current file, and on
     * CANCELLED, FILE_NOT_FOUND or ERROR for the load in flight. Starting the queued name uses it
     * up.
     */
    void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && (!fileName.equals(loadingFile))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorvedex.maherzain.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * These item setters act only on the current map; without a map the call is dropped.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * Reports a finished download with its source URI and the local path it was written to.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorvedex.maherzain.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean value) {
        if (cache != null)
            cache.setDownloaded(key, value);
    }

    /**
     * Returns true when the item is already pending, already cached, or newly queued. It returns
     * false when there is no cache, the URI is empty, or the network is down. The counter is
     * raised and the service goes foreground only when a download is started, so that every raise
     * is lowered by the download's completion broadcast.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending counts as accepted, without a second download and without
        // raising the counter again.
        if (isPending(fromUri))
            return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // An item flagged as downloaded is reused only while its file still exists. When the
            // file is gone, or overwrite is set, the code falls through to a fresh download.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lorvedex.maherzain.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // Without network nothing is queued, and the method ends by returning false.
            if (NetworkState.isAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDirFile = new File(cache.getDirectory());
                // Creates the cache directory and any missing parents; an existing directory is
                // left as it is.
                cacheDirFile.mkdirs();
                // The new path is stored in the map and read back for TO_PATH, so the downloader
                // and the map hold the same value.
                String path = cache.createPath(fromUri);
                cache.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", fromUri);
                intent.putExtra("com.lorvedex.maherzain.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.lorvedex.maherzain.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. After a file switch, the
                // receivers use this tag to tell which cache file the download belongs to.
                intent.putExtra("com.lorvedex.maherzain.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.lorvedex.maherzain.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.lorvedex.maherzain.extra.OVERWRITE", false);
                ArrayList<String> unacceptableList = new ArrayList<>();
                unacceptableList.add("text/html");
                intent.putStringArrayListExtra("com.lorvedex.maherzain.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
                Notification notification = createNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised and the foreground notification posted before the
                // downloader starts. The raise is therefore in place before any broadcast from
                // that download can lower it.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Announces a removed local copy with its source URI and the deleted path.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorvedex.maherzain.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Starts a load of another cache file with MERGE_AND_DELETE set. The LOADED handler then folds
     * that file into the current map and deletes it. Files flagged notfound_ in preferences are
     * skipped, and so is the current file, so a file that was already merged is not loaded again.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            boolean filenotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null)
                    filenotFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
            if (!filenotFound && (!fileName.equals(currentFile))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorvedex.maherzain.extra.FILENAME", fileName);
                intent.putExtra("com.lorvedex.maherzain.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * fileName can also be an item key here, since deleteListener passes one.
     */
    void broadcastFileError(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorvedex.maherzain.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Opening the name that is already current does nothing. When no file is current yet, the
     * unnamed starting map is merged into the map for the new name, so entries added before a file
     * was chosen carry over. Otherwise the current map is first registered and saved under its own
     * name, and the switch happens without merging.
     */
    public final void setCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile))
                    return;
                else if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                registerCacheMap(currentFile, cache);
                saveCache(currentFile);
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * True only for a non-null URI found in a pending set that exists.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Shorthand for a plain download, with no overwrite and no autoplay.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING get a cancel request. The downloader's CANCELLED
     * broadcast then sets the status and lowers the counter.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lorvedex.maherzain.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", fromUri);
                intent.putExtra("com.lorvedex.maherzain.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorvedex.maherzain.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, there is no network, or the item is
     * not flagged as downloaded. An empty stored path returns true and changes nothing. For an
     * existing file, true is returned before the background delete finishes, and the flag and
     * status change only in the callback. For a missing file they change at once, and no DELETED
     * broadcast is sent.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || (!NetworkState.isAvailable()) || (!cache.isDownloaded(fromUri)))
            return false;
        final String path = cache.getPath(fromUri);
        if (path == null || path.length() <= 0)
            return true;
        final File toFile = new File(path);
        if (toFile.exists()) {
            // Once the delete has run, the callback updates the map and reports DELETED or an
            // error.
            new FileDeleter(new FileDeleter.DeleteResultListener() {
                @Override
                public final void onResult(boolean result) {
                    if (result) {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(new String[]{path});
            return true;
        }
        cache.setDownloaded(fromUri, false);
        cache.setStatus(fromUri, CacheItem.CacheState.READY);
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean contains(String fromUri) {
        if (cache != null)
            return cache.contains(fromUri);
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (cache != null)
            return cache.isDownloaded(fromUri);
        return false;
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getPath(String fromUri) {
        if (cache != null)
            return cache.getPath(fromUri);
        return "";
    }

    /**
     * Announces a finished load or merge with the cache file name.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvedex.maherzain.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a cancelled load or save with the cache file name.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvedex.maherzain.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service, and clients call the
     * CacheServiceBinding methods through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<CacheServiceBinding>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the notification channel, registers each of the four local receivers only while its
     * field is null, and makes sure a real map carrying the status listener is current.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is low-importance, with lights, vibration and badge off and hidden from
            // the lock screen. It carries the download progress notification.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared EMPTY instance, is replaced with a fresh map, so the status
        // listener is never attached to AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.cacheListener = statusListener;
        // This receiver takes all five FileDownloader result actions.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorvedex.maherzain.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorvedex.maherzain.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorvedex.maherzain.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorvedex.maherzain.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorvedex.maherzain.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorvedex.maherzain.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Clears any in-flight save marker when its receiver is registered, so startSaver
                // accepts the next save. The load marker below is cleared the same way.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorvedex.maherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorvedex.maherzain.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorvedex.maherzain.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.maherzain.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorvedex.maherzain.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorvedex.maherzain.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Offers the binder operations to start intents. An empty FILENAME on SAVE_CACHE or LOAD_CACHE
     * falls back to the current file. START and SET_ITEM return without further work. With
     * START_NOT_STICKY, a service killed by the system is not recreated unless start intents are
     * still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorvedex.maherzain.AudioCache.action.START")) {
        } else if (action.equals("com.lorvedex.maherzain.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorvedex.maherzain.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last completed save was started.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(fileName);
        } else if (action.equals("com.lorvedex.maherzain.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            startLoader(fileName);
        } else if (action.equals("com.lorvedex.maherzain.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lorvedex.maherzain.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lorvedex.maherzain.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorvedex.maherzain.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes reach callers only through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lorvedex.maherzain.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lorvedex.maherzain.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no late result runs against the map while it is being
     * detached. The final save starts before the map's listeners are cleared. The static registry
     * may still hold the map, so its listeners are removed to stop it calling into this destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cache != null) {
            cache.cacheListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Matches saver results against savingFile and ignores results for any other name. Each
     * outcome clears savingFile and, if a file is queued, starts its load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Marks the cache as clean as of the save start, so saveCurrentIfChanged does
                    // nothing until a status change made after that start.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lorvedex.maherzain.extra.FILENAME", fileName);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.lorvedex.maherzain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays marked as
                    // changed.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.lorvedex.maherzain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save is reported through the ERROR broadcast without text and also
                    // leaves the change mark in place.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A load flagged MERGE_AND_DELETE comes from mergeCache and folds the
     * loaded map into the current one. A plain load completes a file switch, but only if its file
     * is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorvedex.maherzain.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean unmarkNotFound = false;
                        if (fileName != null && fileName.length() > 0 && (!fileName.equals(currentFile))) {
                            // The loaded map is looked up in the static registry by its file name.
                            // Without an entry, nothing is merged and no LOADED broadcast goes
                            // out.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.cacheListener = statusListener;
                                    // The current map is passed to the loaded map's merge. The
                                    // loaded map then becomes current and is registered under
                                    // currentFile, so the current name now points at the merged
                                    // map.
                                    if (cacheMap != cache && cache != null)
                                        cacheMap.merge(cache);
                                    cache = cacheMap;
                                    AudioCacheService.registerCacheMap(currentFile, cache);
                                }
                                // The merged cache file is no longer needed.
                                File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete's result is ignored.
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    }).execute(new String[]{filePath});
                                }
                                // The notfound_ flag makes mergeCache skip this name from now on.
                                // Dropping the registry entry leaves only the current name
                                // pointing at the merged map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(fileName);
                                unmarkNotFound = true;
                            }
                        }
                        if (unmarkNotFound) {
                            // The merge changed the current map, so the change stamp moves forward
                            // and the next save writes the map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFile)) {
                            // With merge set, this adopts the map now registered for the name and
                            // passes it the current map when the two differ.
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFile))
                                queuedFile = "";
                            // Stamping after the switch marks the loaded map as changed, so the
                            // next saveCurrentIfChanged writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.lorvedex.maherzain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.lorvedex.maherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorvedex.maherzain.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged, so mergeCache will not request it again. A
                // missing plain load is reported as an error.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.lorvedex.maherzain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorvedex.maherzain.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if (!mergeAndDelete && (fileName != null && fileName.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A download counts for the current map when it was tagged with
     * the current file or its URI is in the map; for such downloads the status is updated and
     * rebroadcast. In CANCELLED and ERROR, the pending set and the counter are updated under a
     * separate test: current file or pending URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.lorvedex.maherzain.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            if (audioCacheFileName != null && audioCacheFileName.equals(currentFile))
                isCurrentFile = true;
            if ("com.lorvedex.maherzain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvedex.maherzain.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPendingOnCurrentFile = false;
                    if (isCurrentFile || cache.contains(fromUri))
                        isPendingOnCurrentFile = true;
                    if (isPendingOnCurrentFile) {
                        String toPath = intent.getStringExtra("com.lorvedex.maherzain.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Records the URI as pending, so a later download call for it returns true
                        // without starting another.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lorvedex.maherzain.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.lorvedex.maherzain.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.lorvedex.maherzain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvedex.maherzain.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPendingOnCurrentFile = false;
                    if (isCurrentFile || cache.contains(fromUri))
                        isPendingOnCurrentFile = true;
                    if (isPendingOnCurrentFile) {
                        String toPath = intent.getStringExtra("com.lorvedex.maherzain.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
                        // Autoplay fires only when the caller passed an intent; a PendingIntent
                        // that has been cancelled is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                        }
                        // This is read before the removal below, because afterwards isPending
                        // would be false for this URI.
                        boolean reducedPending = false;
                        if (isCurrentFile || isPending(fromUri))
                            reducedPending = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (reducedPending) {
                            // Example: with two downloads running the counter is 2. The first
                            // DOWNLOADED makes it 1, and the service stays in the foreground. The
                            // second makes it 0, so changes are saved and stopForeground(true)
                            // also removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded in that file by the updater.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.lorvedex.maherzain.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // All extras of the downloader broadcast are copied onto the updater
                            // request, and the cache file, key and path are added as the updater's
                            // own extras.
                            Intent updaterIntent = new Intent("com.lorvedex.maherzain.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.lorvedex.maherzain.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.lorvedex.maherzain.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lorvedex.maherzain.extra.PATH", toPath);
                            // AudioCacheUpdaterReceiver handles the updater's SAVED, CANCELLED or
                            // ERROR broadcast.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.lorvedex.maherzain.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvedex.maherzain.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPendingOnCurrentFile = false;
                    if (isCurrentFile || cache.contains(fromUri))
                        isPendingOnCurrentFile = true;
                    if (isPendingOnCurrentFile) {
                        // Byte counts default to 0 when absent and are narrowed to int for the
                        // notification's progress bar.
                        long progress = intent.getLongExtra("com.lorvedex.maherzain.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.lorvedex.maherzain.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.lorvedex.maherzain.extra.TO_PATH");
                        // Shows only the last path segment: "/x/cache/a.mp3" yields "a.mp3". A
                        // path with neither separator is shown whole, and a null path gives empty
                        // text. A backslash is tried only when there is no '/'.
                        String fileName = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = toPath.lastIndexOf('\\');
                            if (pos >= 0)
                                fileName = toPath.substring(pos + 1);
                            else
                                fileName = toPath;
                        }
                        Notification notification = createNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posting under the same id used by startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lorvedex.maherzain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvedex.maherzain.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPendingOnCurrentFile = false;
                    if (isCurrentFile || cache.contains(fromUri))
                        isPendingOnCurrentFile = true;
                    if (isPendingOnCurrentFile) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // This test is separate from the status test above. A download started here
                    // for another cache file still lowers the counter even when the current map
                    // lacks the item.
                    boolean isPending = false;
                    if (isCurrentFile || isPending(fromUri))
                        isPending = true;
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorvedex.maherzain.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvedex.maherzain.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPendingOnCurrentFile = false;
                    if (isCurrentFile || cache.contains(fromUri))
                        isPendingOnCurrentFile = true;
                    if (isPendingOnCurrentFile) {
                        // Error text from the downloader is forwarded with the URI in the FILE
                        // extra. Without text, the generic ERROR broadcast is sent.
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lorvedex.maherzain.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lorvedex.maherzain.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.lorvedex.maherzain.extra.FILE", fromUri);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean isPending = false;
                    if (isCurrentFile || isPending(fromUri))
                        isPending = true;
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater requests, which are made for downloads tagged with
     * another cache file. For a key that is still pending, the result ends the download by
     * removing it from the pending set and lowering the counter. Otherwise the DOWNLOADED handler
     * has already done both.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.maherzain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorvedex.maherzain.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lorvedex.maherzain.extra.PATH");
                    // Fires the autoplay intent carried by the updater result when AUTOPLAY is set
                    // and an intent is present.
                    boolean autoplay = intent.getBooleanExtra("com.lorvedex.maherzain.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvedex.maherzain.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED goes out in both branches; only a pending key also ends the
                        // download in the counter.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lorvedex.maherzain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update ends a pending download without sending any
                // broadcast of its own.
                String key = intent.getStringExtra("com.lorvedex.maherzain.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lorvedex.maherzain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorvedex.maherzain.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
