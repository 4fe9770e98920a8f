package com.lorvedex.maherzain;

/**
 * Whether the cache may use the network. The app has no setting that turns downloads off, so the
 * network counts as available; a download that cannot connect reports its own error.
 */
final class NetworkState {
    static boolean isAvailable() {
        return true;
    }
}
