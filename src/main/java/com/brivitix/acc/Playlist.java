package com.brivitix.acc;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its metadata, and its tracks as four arrays of the same length.
 */
public class Playlist {

    public String id;
    public String name;
    public String creator;
    public String category;
    public String description;
    public String coverArt;
    /**
     * The four track arrays are parallel: index i of each describes one track, so they must keep
     * the same length.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    public Playlist() {
    }

    /**
     * The arrays are shared, not copied, so changing an element shows in both playlists.
     */
    Playlist(Playlist source) {
        id = source.id;
        name = source.name;
        creator = source.creator;
        category = source.category;
        description = source.description;
        coverArt = source.coverArt;
        files = source.files;
        titles = source.titles;
        descriptions = source.descriptions;
        trackTypes = source.trackTypes;
    }

    /**
     * Reads and writes playlist files in the app's files directory. A file holds, one a line, the
     * time it was written (its reference time), the id, name, creator, category, description and
     * cover art, then a line a track: file, title, description and type, separated by tabs.
     * Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * The reference time and six metadata lines come before the first track line.
         */
        private static final int HEADER_LINES = 7;

        /**
         * volatile, so that CANCELLED set from another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was written, in milliseconds since the epoch. */
        public long referenceTime;

        private Playlist playlist;
        /**
         * Lines read by readHeader are kept here for readPlaylist.
         */
        private final List<String> lines = new ArrayList<>();

        public PlaylistLoader() {
        }

        /** A loader that writes this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and takes its reference time and metadata. A file that is too short or
         * has no number for a time leaves the loader FAILED.
         */
        public void readHeader(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Reading stops at end of file or as soon as state leaves RUNNING.
                for (String line; state == LoaderState.RUNNING && (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancelled read returns without parsing, and the state stays CANCELLED.
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                // A non-numeric first line or fewer than seven lines leaves FAILED without
                // throwing.
                referenceTime = Long.parseLong(lines.get(0));
                playlist = new Playlist();
                playlist.id = lines.get(1);
                playlist.name = lines.get(2);
                playlist.creator = lines.get(3);
                playlist.category = lines.get(4);
                playlist.description = lines.get(5);
                playlist.coverArt = lines.get(6);
                state = LoaderState.FINISHED;
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist whose header readHeader read, with its tracks. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (state != LoaderState.FINISHED) {
                throw new IOException("No playlist header was read");
            }
            // A file holding only the seven header lines gives zero tracks.
            int count = lines.size() - HEADER_LINES;
            playlist.files = new String[count];
            playlist.titles = new String[count];
            playlist.descriptions = new String[count];
            playlist.trackTypes = new String[count];
            for (int i = 0; i < count; i++) {
                // Limit -1 keeps trailing empty fields, so "a\tb\t\t" splits into four fields, two
                // of them empty.
                String[] track = lines.get(HEADER_LINES + i).split("\t", -1);
                if (track.length != 4) {
                    throw new IOException("Malformed track line " + (HEADER_LINES + i + 1));
                }
                playlist.files[i] = track[0];
                playlist.titles[i] = track[1];
                playlist.descriptions[i] = track[2];
                playlist.trackTypes[i] = track[3];
            }
            // This is the same object the header was read into, now with its tracks.
            return playlist;
        }

        /** Writes the loader's playlist, with now as its reference time. */
        public void writePlaylist(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // The reference time written is the current time, not the one read earlier.
                for (String line : new String[] {String.valueOf(System.currentTimeMillis()), playlist.id,
                        playlist.name, playlist.creator, playlist.category, playlist.description,
                        playlist.coverArt}) {
                    // Null metadata is written as an empty line, so it reads back as "" rather
                    // than null.
                    writer.write((line == null ? "" : line) + "\n");
                }
                for (int i = 0; i < playlist.files.length; i++) {
                    // Fields must hold no tab or newline, or the file no longer splits back into
                    // the same tracks.
                    writer.write(playlist.files[i] + "\t" + playlist.titles[i] + "\t"
                            + playlist.descriptions[i] + "\t" + playlist.trackTypes[i] + "\n");
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist from the metadata set on it and the tracks that expand adds.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * synchronized with expand and build, so a cancel falls between calls and never in the
         * middle of one.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Adds these tracks after those the expander holds, unless it was cancelled. */
        public synchronized PlaylistExpander expand(String[] files, String[] titles,
                                                    String[] descriptions, String[] trackTypes) {
            // After cancel, expand adds nothing and the state stays CANCELLED.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
                // The four arguments need equal lengths to keep the arrays parallel. A null array
                // throws NullPointerException.
                this.files = concat(this.files, files);
                this.titles = concat(this.titles, titles);
                this.descriptions = concat(this.descriptions, descriptions);
                this.trackTypes = concat(this.trackTypes, trackTypes);
            }
            return this;
        }

        public synchronized Playlist build() {
            // After a cancel, build still returns the tracks added before it, and the state stays
            // CANCELLED.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            // The copy shares arrays with the expander, but expand replaces them rather than
            // changing them, so later expands leave this copy alone.
            return new Playlist(this);
        }

        private static String[] concat(String[] first, String[] second) {
            // Example: 2 held tracks plus 3 new ones give 5 elements, with the new ones at indexes
            // 2 to 4.
            String[] both = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        }
    }
}
