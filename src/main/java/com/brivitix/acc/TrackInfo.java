package com.brivitix.acc;

/**
 * The fields of a track's ID3v1 tag that the info dialog shows.
 */
final class TrackInfo {

    /**
     * Fields hold the tag's text with padding removed, so a blank field gives "".
     */
    String artist;
    String album;
    String year;
}
