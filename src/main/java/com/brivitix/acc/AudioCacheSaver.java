package com.brivitix.acc;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService for FILENAME into that file of the app's files
 * directory and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes a cache file in the form AudioCacheLoader.read reads. The map stays locked until the
     * file is closed, so a save and AudioCacheUpdater's write of the same map follow one another.
     */
    static void write(AudioCacheMap map, File file) throws IOException {
        synchronized (map) {
            // FileWriter rewrites the file from the start.
            try (Writer writer = new FileWriter(file)) {
                // Written in insertion order, so the file stays oldest first as read expects.
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // A key or path holding a tab or newline would not read back as four fields.
                    writer.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.size + "\n");
                }
            }
        }
    }

    /**
     * The notification of a cache service started with startForegroundService, which has to
     * enter the foreground at once.
     */
    static Notification notification(Context context) {
        // Both cache file services show this notification under the same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entered in onCreate, before any intent is handled.
        startForeground(R.id.audio_cache_file_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // No map registered for the file gives ERROR and leaves the file as it is.
        if (map != null) {
            try {
                write(map, getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.brivitix.acc.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.brivitix.acc.extra.FILENAME", filename));
    }
}
