/*
 * States the playlist manager records for loading, expanding and saving a playlist: each action
 * has a running, a done and an error value, and two also have a cancelled one.
 */
package com.beltevo.musiclyricsbest.insurance;

/**
 * What the playlist manager last did with the playlist; stored in its preferences so the screen
 * can ask while no request is running.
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
