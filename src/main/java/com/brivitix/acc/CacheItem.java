package com.brivitix.acc;

/**
 * One entry of an AudioCacheMap: the state of a track's download and where its file lies.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new item starts READY, not downloaded, with an empty path and size 0.
     */
    public Status status = Status.READY;
    public boolean downloaded;
    public String path = "";
    public int size;

    /** A fresh item for a key the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
