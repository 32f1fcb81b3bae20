/*
 * Holds one track's cache state for an AudioCacheMap. The fields are public and changed in place,
 * and a new instance starts with no file, status NONE and position 0.
 */
package com.beltevo.musiclyricsbest.insurance;

/**
 * One entry of an AudioCacheMap: the cache file of a track and its last known state.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the file named by fileName has been fully downloaded. */
    public boolean downloaded;
    /** Name of the file in the cache directory, "" when none was assigned. */
    public String  fileName = "";
    public Status  status   = Status.NONE;
    /** Stored playback position, ms. */
    public int     progress;

    /**
     * Every call returns a new instance, so a caller can change its fields without touching any
     * other entry.
     */
    public static CacheItem empty () {
        return new CacheItem();
    }
}
