package com.brivitix.acc;

import java.nio.charset.StandardCharsets;

/**
 * What AudioItemLoader found for a track: whether the load failed, whether the track has a local
 * file yet, and the last 128 bytes of that file, where an ID3v1 tag lies.
 */
final class LoadResult {

    final boolean failed;
    final boolean hasLocalFile;
    private final byte[] tail;

    LoadResult(boolean failed, boolean hasLocalFile, byte[] tail) {
        this.failed = failed;
        this.hasLocalFile = hasLocalFile;
        this.tail = tail;
    }

    /**
     * Decodes the ID3v1 tag: "TAG", title 30, artist 30, album 30, year 4, comment 30, genre 1,
     * in ISO-8859-1 padded with NULs or spaces. Null when the file has none.
     */
    TrackInfo decodeTrackInfo() {
        // Anything but exactly 128 bytes starting with "TAG" is treated as having no tag.
        if (tail == null || tail.length != 128 || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
            return null;
        }
        TrackInfo info = new TrackInfo();
        // Offsets: title 3 to 32 (not kept), artist 33 to 62, album 63 to 92, year 93 to 96.
        info.artist = field(33, 30);
        info.album = field(63, 30);
        info.year = field(93, 4);
        return info;
    }

    private String field(int offset, int length) {
        String value = new String(tail, offset, length, StandardCharsets.ISO_8859_1);
        // Text is cut at the first NUL, then trailing spaces are dropped, so "Abba\0\0" and "Abba
        // " both give "Abba".
        int end = value.indexOf('\0');
        if (end >= 0) {
            value = value.substring(0, end);
        }
        return value.replaceAll(" +$", "");
    }
}
