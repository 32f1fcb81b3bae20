/*
 * Lets callers set a cache item's status and downloaded flag, and hear of status changes, without
 * knowing how items are stored.
 */
package com.beltevo.musiclyricsbest.insurance;

/**
 * What holds cache items and lets their status and downloaded flag be set.
 */
public interface AudioCacheProvider {
    interface StatusListener {
        void onStatusChanged (String key, CacheItem.Status status);
    }

    void setStatus (String key, CacheItem.Status status);

    void setCached (String key, boolean cached);
}
