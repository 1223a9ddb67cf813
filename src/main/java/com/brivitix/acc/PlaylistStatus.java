package com.brivitix.acc;

/**
 * The status of the playlist manager's last load, expand or save.
 */
public enum PlaylistStatus {
    /**
     * The load, expand and save groups each begin with their in-progress state.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
