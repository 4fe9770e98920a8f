package com.lorvedex.maherzain;

import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by remote URI. The items live in a concurrent map because the saver and
 * loader services read and fill maps on their worker threads.
 */
public class AudioCacheMap {

    /** Told of each cached file that a merge replaced and deleted. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean status);
    }

    /**
     * A shared map with no listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    AudioCacheListener cacheListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Setters create the item on first write; getters never add one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Absent keys read as empty()'s values, and contains stays false for them.
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Only status changes reach the listener; progress, path and downloaded do not.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (cacheListener != null)
            cacheListener.onStatusChanged(key, state);
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    /** The cache folder: on a device java.io.tmpdir is the app's cache directory. */
    public String getDirectory() {
        // The folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A path in the cache folder that no file has yet, ending with the URI's file name. */
    public String createPath(String key) {
        // A key with no path segment gives a name ending in "_null".
        String name = Uri.parse(key).getLastPathSegment();
        long stamp = System.currentTimeMillis();
        File file;
        // The stamp counts up until a free name is found. If 5000_a.mp3 exists, the next try is
        // 5001_a.mp3. The name is not reserved until a file is written.
        do
            file = new File(getDirectory(), (stamp++) + "_" + name);
        while (file.exists());
        return file.getPath();
    }

    /**
     * Takes over the other map's items. A downloaded item is not replaced by one that is not; a
     * downloaded file that loses its item to another path is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue(), old = items.get(key);
            // A downloaded item keeps its place against an incoming item that is not downloaded.
            if (old != null && old.downloaded && !item.downloaded)
                continue;
            items.put(key, item);
            // A downloaded old item is expected to have a non-null path. An incoming null path
            // counts as a different path.
            if (old != null && old.downloaded && !old.path.equals(item.path)) {
                File file = new File(old.path);
                // The status is true when the file is gone, whether it was already absent or has
                // just been deleted.
                boolean status = !file.exists() || file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(key, old.path, status);
            }
        }
    }
}
