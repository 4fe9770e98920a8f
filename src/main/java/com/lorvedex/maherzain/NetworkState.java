package com.lorvedex.maherzain;

/**
 * Whether the network may be used, cached tracks played and queued downloads run. The app has no
 * setting that turns any of them off, so all are allowed; a download that cannot connect reports
 * its own error.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * Always true, so a caller's check never blocks; trouble shows up only when connecting.
     */
    public static boolean isAvailable() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadEnabled() {
        return true;
    }
}
