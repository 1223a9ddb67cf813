/*
 * Loads one saved audio cache file on the IntentService worker thread: read parses its
 * tab-separated lines into a fresh map, and onHandleIntent registers that map with
 * AudioCacheService under the file's name, then reports the outcome as a local broadcast. A map is
 * registered only when the whole file parsed; a missing or malformed file registers nothing.
 */
package com.brivitix.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory, registers its map with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file: one line an item, "key TAB path TAB downloaded TAB size", oldest first.
     */
    static AudioCacheMap read(File file) throws IOException {
        // With no delete callback, lines past the default capacity push out the oldest items as
        // they are read, and a dropped item that is downloaded with a non-empty path has its file
        // deleted silently. Status is not stored, so each loaded item stays READY.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so "k\tp\ttrue\t" gives four fields
                // and then fails in parseInt instead of being a short line.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Malformed line in " + file + ": " + line);
                }
                // setPath creates the item, so insertion order, and with it eviction order,
                // follows the order of the file.
                map.setPath(fields[0], fields[1]);
                map.setDownloaded(fields[0], Boolean.parseBoolean(fields[2]));
                map.setSize(fields[0], Integer.parseInt(fields[3]));
            }
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | NumberFormatException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.brivitix.acc.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.brivitix.acc.extra.FILENAME", filename)
                        .putExtra("com.brivitix.acc.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.brivitix.acc.extra.MERGE_AND_DELETE", false)));
    }
}
