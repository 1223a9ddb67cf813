package com.brivitix.acc;

/**
 * A track as the player asks for its info: its title and its path, a URL or a local file.
 */
final class AudioItem {

    final String title;
    /**
     * Also the audio cache key for a URL track.
     */
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
