package com.lorvedex.maherzain;

/**
 * What the cache knows of one remote track: its state, the local file it is downloaded to and
 * whether that file holds the whole track.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        /** What the player does with the track, as a screen records it. */
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item is READY, has an empty path, is not downloaded and has progress 0.
     */
    public CacheState state = CacheState.READY;
    public String path = "";
    public boolean downloaded;
    public int progress;

    /** A fresh item for a key the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
