/*
 * Declares the calls a bound screen makes on the cache service for a track, named by its URI or
 * key: starting, cancelling and deleting downloads, reading an item's path and state, and
 * recording progress, state and a flag for it.
 */
package com.lorvedex.maherzain;

import android.app.PendingIntent;

/**
 * What a bound screen may ask of the cache service.
 */
public interface CacheServiceBinding {
    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean value);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void mergeCache(String fileName);

    void setCacheFile(String fileName);

    boolean startDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    String getPath(String fromUri);
}
