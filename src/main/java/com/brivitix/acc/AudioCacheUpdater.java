/*
 * Marks one key as downloaded in a cache file on the worker thread and saves that file. It uses
 * the map AudioCacheService has registered for the file when there is one; otherwise it reads the
 * file, or starts a new empty map when the file is missing. The broadcast copies every extra of
 * the request, so receivers get KEY, PATH and the filename back.
 */
package com.brivitix.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, saves that file and broadcasts SAVED, or ERROR, with the extras
 * it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground at once, as a service started with startForegroundService must.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brivitix.acc.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brivitix.acc.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.brivitix.acc.extra.PATH"));
            map.setDownloaded(key, true);
            // On a registered map this also reaches its status listener, if it has one.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(map, file);
            result = "SAVED";
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.brivitix.acc.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
