/*
 * Lists every status the playlist manager records; the constants are stored by name, so their
 * names must stay stable.
 */
package com.galbelor.roro;

/**
 * The state of the playlist manager's last request, stored so other components can read it.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
