package com.lorvedex.maherzain;

/**
 * Told of every status set on an item of an AudioCacheMap.
 */
public interface AudioCacheListener {
    /**
     * Called on the caller's thread from setStatus, after the item is updated. It is not called
     * for items added by merge or by the loader.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
