/*
 * Each of load, expand and save has an in-progress value and its result values; only save has no
 * cancelled value, and UNKNOWN stands apart.
 */
package com.zenbetro.jibrilwahab;

/**
 * Progress of a playlist manager's load, expand and save requests. The names are stored in
 * SharedPreferences and sent in broadcasts, and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
