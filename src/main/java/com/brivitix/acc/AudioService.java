package com.brivitix.acc;

/**
 * The player's side of the playlist manager: it keeps the playlist it was last handed.
 */
final class AudioService {

    /**
     * Volatile, so a playlist set on one thread is seen by the others; each call replaces it.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
