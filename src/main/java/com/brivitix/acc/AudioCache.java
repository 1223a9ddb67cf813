package com.brivitix.acc;

import android.app.PendingIntent;

/**
 * The audio cache as the player uses it, through the binder of AudioCacheService.
 */
public interface AudioCache {

    void selectFile(String filename);

    /**
     * Returns whether the request was taken; an autoplay intent goes with autoplay set, and the
     * player passes null.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    /**
     * AudioItemLoader calls this only after isDownloaded has returned true for the same key.
     */
    String getItemPath(String key);
}
