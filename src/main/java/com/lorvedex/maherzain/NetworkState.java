package com.lorvedex.maherzain;

/**
 * Whether cached tracks may be played and queued downloads may run. The app has no setting that
 * turns either off, so both are allowed.
 */
public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadEnabled() {
        return true;
    }
}
