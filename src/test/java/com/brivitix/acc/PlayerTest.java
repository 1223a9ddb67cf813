/*
 * Robolectric tests that launch the player activity and drive its track grid against a local
 * TestServer. Each test clears the static current playlist and serves two files: one ending in an
 * ID3v1 tag and one 300-byte file without a tag. Most tests write a three-track saved playlist
 * before launch, and its third URL has no file, so the server answers 404 for it. Helpers pump the
 * host and read views through the grid's view holders. Each wait goes through host.runUntil with a
 * condition on the shown status text, dialog or toast, because loading and downloading finish
 * asynchronously.
 */
package com.brivitix.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final AndroidHost host = new AndroidHost();
    private TestServer server;
    private Activity player;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it is cleared here to keep one test's playlist from
        // carrying into the next.
        Audioplayer_1621843279_263d5b3d78_PlaylistManager.setCurrentPlaylist(null);
        server = new TestServer();
        // The tag's title "Song" differs from the playlist title "Tagged", and the info check
        // below expects "Tagged" next to the tag's artist, album and year.
        server.files.put("/tagged.mp3", withTag("audio", "Song", "The Artist", "The Album", "1999"));
        // These are zero bytes with no "TAG" marker, so this track's info is expected to show
        // empty artist, album and year.
        server.files.put("/plain.mp3", new byte[300]);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Audio bytes followed by an ID3v1 tag. */
    private static byte[] withTag(String audio, String title, String artist, String album, String year) {
        // Appends a 128-byte tag to the audio: "TAG", then title, artist and album each cut or
        // zero-padded to 30 bytes, year to 4, a 30-byte empty comment and one final byte.
        // Arrays.copyOf does the padding, so "Song" becomes 4 letters and 26 zeros, and the
        // "audio" body yields 5 + 128 = 133 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(audio.getBytes(StandardCharsets.ISO_8859_1));
        bytes.writeBytes("TAG".getBytes(StandardCharsets.ISO_8859_1));
        for (Object[] field : new Object[][] {{title, 30}, {artist, 30}, {album, 30}, {year, 4}, {"", 30}}) {
            bytes.writeBytes(Arrays.copyOf(((String) field[0]).getBytes(StandardCharsets.ISO_8859_1), (Integer) field[1]));
        }
        bytes.write(12);
        return bytes.toByteArray();
    }

    private void launchWithSavedPlaylist() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        playlist.files = new String[] {server.url("/tagged.mp3"), server.url("/plain.mp3"), server.url("/remote.mp3")};
        playlist.titles = new String[] {"Tagged", "Plain", "Remote"};
        playlist.descriptions = new String[] {"", "", ""};
        playlist.trackTypes = new String[] {"audio/mpeg", "audio/mpeg", "audio/mpeg"};
        // This is written to PLAYLIST_FILE before launch so the activity starts from this playlist
        // instead of the defaults.
        new Playlist.PlaylistLoader(playlist).writePlaylist(host.app, Audioplayer_1621843279_4d7fe0b45c.PLAYLIST_FILE);
        launch();
        // Returns only once the first title is bound, so callers can read cells right away.
        host.runUntil(() -> titles().contains("Tagged"));
    }

    private void launch() {
        player = host.launch();
        grid = (RecyclerView) player.findViewById(R.id.track_grid);
    }

    private View cell(int position) {
        // Pumping first lets pending layout run; a position that is not bound yet gives a null
        // holder, and the next line then throws.
        host.pump();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position) {
        return ((TextView) cell(position).findViewById(R.id.track_status)).getText().toString();
    }

    private String label(CacheItem.Status status) {
        // Indexes the string array by enum ordinal, so the array must list its labels in Status
        // declaration order.
        return player.getResources().getStringArray(R.array.cache_statuses)[status.ordinal()];
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so this lists the rows laid out on screen, not every
        // adapter item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    private void download(int position) {
        // A long press on a READY cell starts its download, and the wait ends only once the
        // DOWNLOADED label shows.
        cell(position).performLongClick();
        host.runUntil(() -> status(position).equals(label(CacheItem.Status.DOWNLOADED)));
    }

    /** Taps a track and waits for dialog 2, returning its text. */
    private String tapForInfo(int position) {
        cell(position).performClick();
        host.runUntil(() -> shadowOf(player).getLastShownDialogId() == 2);
        // The tap must not also raise dialog 3.
        assertNull(shadowOf(player).getDialogById(3));
        return shadowOf((AlertDialog) shadowOf(player).getDialogById(2)).getMessage().toString();
    }

    private String infoText(String title, String artist, String album, String year, String path) {
        // The fifth format argument is always empty in these checks.
        return player.getString(R.string.track_info_text, title, artist, album, year, "", path);
    }

    @Test
    public void withoutSavedPlaylistShowsDefaultPlaylist() {
        launch();
        List<String> defaults = Arrays.asList(player.getResources().getStringArray(R.array.default_playlist_titles));
        // Loading is asynchronous, so this waits for the default titles and then for the playlist
        // file to be written.
        host.runUntil(() -> titles().equals(defaults));
        host.runUntil(() -> host.app.getFileStreamPath(Audioplayer_1621843279_4d7fe0b45c.PLAYLIST_FILE).exists());
    }

    @Test
    public void longPressDownloadsThenDeletes() throws Exception {
        launchWithSavedPlaylist();
        assertEquals(Arrays.asList("Tagged", "Plain", "Remote"), titles());
        assertEquals(label(CacheItem.Status.READY), status(0));

        download(0);
        // A second long press on a downloaded cell removes the download, returning the label to
        // READY.
        cell(0).performLongClick();
        host.runUntil(() -> status(0).equals(label(CacheItem.Status.READY)));
    }

    @Test
    public void tapShowsTrackInfo() throws Exception {
        launchWithSavedPlaylist();
        // Only the first two tracks are downloaded; the third still shows its info, with empty tag
        // fields and its URL.
        download(0);
        download(1);

        assertEquals(infoText("Tagged", "The Artist", "The Album", "1999", server.url("/tagged.mp3")), tapForInfo(0));
        assertEquals(infoText("Plain", "", "", "", server.url("/plain.mp3")), tapForInfo(1));
        assertEquals(infoText("Remote", "", "", "", server.url("/remote.mp3")), tapForInfo(2));
    }

    @Test
    public void downloadedTrackWhoseFileIsGoneShowsToast() throws Exception {
        launchWithSavedPlaylist();
        download(0);
        // The single download sits in the cache's audio directory; deleting it leaves the cell
        // marked downloaded with no file behind it.
        File[] downloads = new File(player.getCacheDir(), "audio").listFiles();
        assertEquals(1, downloads.length);
        assertTrue(downloads[0].delete());

        cell(0).performClick();
        String expected = player.getString(R.string.unable_to_get_track_info);
        // The tap is then expected to end in the unable_to_get_track_info toast, with no dialog 3.
        host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(player).getDialogById(3));
    }
}
