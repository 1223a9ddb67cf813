package com.brivitix.acc;

/**
 * Told of each status set on an item of an AudioCacheMap.
 */
public interface StatusListener {

    /**
     * status is the value just set on the item named by filename.
     */
    void onStatusChanged(String filename, CacheItem.Status status);
}
