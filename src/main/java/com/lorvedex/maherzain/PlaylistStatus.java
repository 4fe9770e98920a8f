package com.lorvedex.maherzain;

/**
 * The state a PlaylistManager keeps in its preferences, by name, for the screens to read.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks values already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
