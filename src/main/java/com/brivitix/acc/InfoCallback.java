package com.brivitix.acc;

/**
 * Takes a track's info; null when its file has no tag.
 */
interface InfoCallback {

    /**
     * Implementations fill blank artist, album and year when info is null.
     */
    void onTrackInfo(TrackInfo info);
}
