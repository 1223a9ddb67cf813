/*
 * Resolves a playlist track to a readable local file and passes the file's trailing 128 bytes to
 * the load callback. A URL track counts only once the audio cache holds its download. Each run
 * ends in exactly one onLoadResult call, preceded by onMessage when the file cannot be read.
 */
package com.brivitix.acc;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Run on a worker thread: finds a track's local file, its download in the audio cache or a local
 * path, reads the file's last 128 bytes and hands them to the callback.
 */
final class AudioItemLoader implements Runnable {

    private final AudioCache audioCache;
    private final AudioItem item;
    private final LoadCallbacks.LoadCallback callback;

    AudioItemLoader(AudioCache audioCache, AudioItem item, LoadCallbacks.LoadCallback callback) {
        this.audioCache = audioCache;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        String scheme = Uri.parse(item.path).getScheme();
        File file = new File(item.path);
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // For a URL the path is also the cache key; a track not yet downloaded gives a result
            // with both flags false and no bytes, without a message.
            if (!audioCache.isDownloaded(item.path)) {
                callback.onLoadResult(new LoadResult(false, false, null));
                return;
            }
            file = new File(audioCache.getItemPath(item.path));
        }
        if (!file.canRead()) {
            callback.onMessage("Unable to read " + file, -1);
            callback.onLoadResult(new LoadResult(true, true, null));
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] tail = null;
            // A file shorter than 128 bytes still succeeds, with a null tail; a 5000-byte file is
            // read from offset 4872.
            if (in.length() >= 128) {
                tail = new byte[128];
                in.seek(in.length() - 128);
                in.readFully(tail);
            }
            callback.onLoadResult(new LoadResult(false, true, tail));
        } catch (IOException e) {
            callback.onMessage(e.toString(), -3);
            callback.onLoadResult(new LoadResult(true, true, null));
        }
    }
}
