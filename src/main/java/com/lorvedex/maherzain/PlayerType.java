package com.lorvedex.maherzain;

/**
 * How a remote track is played: streamed from its address, or downloaded through
 * AudioCacheService first and played from the cache.
 */
public enum PlayerType {
    /**
     * Saved by name, so renaming a constant breaks stored preferences.
     */
    STREAM, DOWNLOAD_FIRST
}
