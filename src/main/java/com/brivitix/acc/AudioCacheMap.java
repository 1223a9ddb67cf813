package com.brivitix.acc;

import android.net.Uri;

import com.brivitix.acc.CacheItem.Status;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by source URI, oldest first. Past its capacity the map
 * drops its oldest item, deletes that item's file and reports it through deleteCallback.
 */
public class AudioCacheMap {

    /** Reports an item dropped past the capacity; deleted is false when its file stayed. */
    public interface FileDeleteCallback {
        void onFileDeleted(String key, String file, boolean deleted);
    }

    /**
     * With capacity 0 every put drops the entry just added, so this map never keeps an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Ending of the file a download writes before it is complete. */
    static final String TEMP_SUFFIX = ".part";

    /** The directory of the downloaded files, set by AudioCacheService when it is created. */
    static String directory = "";

    /**
     * May stay null; setStatus then notifies no one.
     */
    StatusListener statusListener;
    FileDeleteCallback deleteCallback;

    final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Insertion order, not access order: the eldest is the first key added, and reading an
        // item never makes it younger.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs only when a new key is put, not when an item is replaced; with capacity 3
                // the fourth new key drops the first.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a downloaded item with a path has a file; any other dropped item goes
                // without a callback.
                if (item.downloaded && item.path.length() > 0) {
                    File file = new File(item.path);
                    // A file that was already missing counts as deleted.
                    boolean gone = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), item.path, gone);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Adds an empty item for an unknown key, which can drop the eldest item; callers hold the
     * map's lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gets CacheItem.empty() without being added, so reads never evict or reorder.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * A path "/d/a.mp3" gives "/d/a.mp3.part".
     */
    synchronized String getTempPath(String key) {
        return getPath(key) + TEMP_SUFFIX;
    }

    /**
     * The listener is called while this map's lock is held.
     */
    synchronized void setStatus(String key, Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * One lock over both steps, so the listener already sees the new size.
     */
    synchronized void setSizeAndStatus(String key, int size, Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Static, so every map shares the directory AudioCacheService set.
     */
    String getDirectory() {
        return directory;
    }

    /** A file in the cache directory named after the key's last path segment. */
    String createPath(String key) {
        // The hash prefix keeps apart two URIs that end in the same segment; a negative hash
        // prints unsigned, as "ffffff85", and a URI with no path segment gives the name "null".
        String name = Uri.parse(key).getLastPathSegment();
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Takes in the other map's items; where both hold a key, the other map's item wins. */
    synchronized void merge(AudioCacheMap other) {
        // Entries are put one by one: new keys go after this map's own, and past the capacity this
        // map's oldest items are dropped first.
        synchronized (other) {
            items.putAll(other.items);
        }
    }
}
