/*
 * Robolectric tests of the playlist manager IntentService, driven only through intents and the
 * broadcasts it sends back. The host records the five result actions, and run starts a request and
 * returns the broadcast awaited for one of them. The recorded list is cleared between steps so
 * later awaits and counts see only new broadcasts. Save and expand work on the static current
 * playlist, load replaces it, and AudioService.playlist is expected to match it. A status kept in
 * SharedPreferences is read back by another manager instance. The cancel tests hold the service's
 * worker looper so that a cancel is started while a request is still queued.
 */
package com.brivitix.acc;

import static com.brivitix.acc.Audioplayer_1621843279_263d5b3d78_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final AndroidHost host = new AndroidHost(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED,
            ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED, ACTION_ERROR);

    @Before
    public void setUp() {
        // Each test starts with no current playlist, so expand and save fail unless the test sets
        // one first.
        setCurrentPlaylist(null);
    }

    private static Playlist playlist(String id, String... files) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = "Name of " + id;
        playlist.creator = "Creator";
        playlist.files = files;
        // Titles, descriptions and track types are copies of files, so the four arrays always
        // match in length, and a playlist with no files gets four empty arrays.
        playlist.titles = files.clone();
        playlist.descriptions = files.clone();
        playlist.trackTypes = files.clone();
        return playlist;
    }

    private Intent run(Intent request, String broadcast) {
        host.app.startService(request);
        return host.await(broadcast);
    }

    private Intent request(String action, String filename) {
        return new Intent(action, null, host.app, Audioplayer_1621843279_263d5b3d78_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private void save(Playlist playlist, String filename) {
        // Save writes the current playlist, so it is set first and cleared afterwards, which makes
        // any later load rebuild it from the file.
        setCurrentPlaylist(playlist);
        run(request(ACTION_SAVE, filename), ACTION_PLAYLIST_SAVED);
        host.broadcasts.clear();
        setCurrentPlaylist(null);
    }

    private Intent expandDefault(String filename) {
        // Points expand at the four default_playlist resource arrays that fill files, titles,
        // descriptions and track types.
        return request(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.default_playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.default_playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.default_playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.default_playlist_track_types);
    }

    @Test
    public void savedPlaylistLoads() {
        save(playlist("saved", "a.mp3", "b.mp3"), "saved.playlist");

        Intent loaded = run(createLoadIntent(host.app, "saved.playlist"), ACTION_PLAYLIST_LOADED);
        assertEquals("saved", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("Name of saved", current.name);
        assertEquals("Creator", current.creator);
        assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, current.files);
        // A fresh load leaves the stored status FRESH, and the loaded playlist equals the one
        // AudioService holds.
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
        assertEquals(current, AudioService.playlist);
    }

    @Test
    public void loadsThatFindNoPlaylist() throws Exception {
        save(playlist("old"), "old.playlist");
        // Sleeping 20 ms makes the file older than the 10 ms max age passed below, so the load
        // reports STALE and leaves the current playlist null.
        Thread.sleep(20);
        Intent stale = run(request(ACTION_LOAD, "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L),
                ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
        host.broadcasts.clear();

        Intent missing = run(createLoadIntent(host.app, "missing.playlist"), ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));
        assertEquals("missing.playlist", missing.getStringExtra(EXTRA_FILENAME));

        // An empty filename arrives as ACTION_ERROR with ERROR_LOADING, not as
        // ACTION_PLAYLIST_NOT_LOADED like the missing file above.
        Intent error = run(createLoadIntent(host.app, ""), ACTION_ERROR);
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandFromResourcesThenSavedFileLoads() {
        // Expand fills this playlist's track arrays and keeps its id and name, which the asserts
        // below check as "default" and "Name of default".
        setCurrentPlaylist(playlist("default"));

        Intent expanded = run(expandDefault("default.playlist").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true),
                ACTION_PLAYLIST_EXPANDED);
        assertEquals("default", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        String[] titles = host.app.getResources().getStringArray(R.array.default_playlist_titles);
        assertArrayEquals(titles, getCurrentPlaylist().titles);
        assertArrayEquals(titles, AudioService.playlist.titles);
        assertEquals("Name of default", getCurrentPlaylist().name);
        // With EXTRA_SAVE_AFTER_EXPANDING, a save follows the expand and is reported in its own
        // broadcast, which carries the filename.
        assertEquals("default.playlist", host.await(ACTION_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

        setCurrentPlaylist(null);
        // Reloading from the file with no current playlist shows that the expanded titles and
        // files were written.
        run(createLoadIntent(host.app, "default.playlist"), ACTION_PLAYLIST_LOADED);
        assertArrayEquals(titles, getCurrentPlaylist().titles);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.default_playlist_files),
                getCurrentPlaylist().files);
    }

    @Test
    public void expandAndSaveWithoutPlaylistAreErrors() {
        // With no current playlist, both expand and save fail, and the failed save leaves no file
        // behind.
        assertEquals("ERROR_EXPANDING", run(expandDefault(""), ACTION_ERROR).getStringExtra(EXTRA_STATUS));
        host.broadcasts.clear();
        assertEquals("ERROR_SAVING", run(request(ACTION_SAVE, "none.playlist"), ACTION_ERROR)
                .getStringExtra(EXTRA_STATUS));
        assertFalse(host.app.getFileStreamPath("none.playlist").exists());
    }

    /** Queues the request, then a cancel, while the manager's worker is held; then lets both run. */
    private void queueThenCancel(Intent request) throws Exception {
        IntentService manager = host.service(Audioplayer_1621843279_263d5b3d78_PlaylistManager.class);
        // IntentService keeps its worker looper in the private mServiceLooper field, read here by
        // reflection; if that field is absent, getDeclaredField throws NoSuchFieldException.
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        Looper worker = (Looper) looperField.get(manager);

        // While the worker is paused, the request is only queued and the cancel is started behind
        // it; unPause and idle then let the queued work run, so the checks see how an early cancel
        // affects the request.
        shadowOf(worker).pause();
        host.app.startService(request);
        host.pump();
        host.app.startService(request(ACTION_CANCEL, null));
        host.pump();
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        host.pump();
    }

    @Test
    public void cancelBeforeQueuedLoadIsHandled() throws Exception {
        save(playlist("queued"), "queued.playlist");
        queueThenCancel(createLoadIntent(host.app, "queued.playlist"));

        // The queued load reports CANCELLED_LOADING and sends no ACTION_PLAYLIST_LOADED.
        assertEquals("CANCELLED_LOADING", host.await(ACTION_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(host.broadcast(ACTION_PLAYLIST_LOADED));
    }

    @Test
    public void cancelBeforeQueuedExpandIsHandled() throws Exception {
        setCurrentPlaylist(playlist("queued"));
        queueThenCancel(expandDefault("queued.playlist"));

        assertEquals("CANCELLED_EXPANDING", host.await(ACTION_ERROR).getStringExtra(EXTRA_STATUS));
        // Exactly one error broadcast is sent, and the cancelled state is also stored, where
        // getStatus reads it.
        assertEquals(1, host.broadcasts.stream().filter(broadcast -> ACTION_ERROR.equals(broadcast.getAction())).count());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(host.app));
    }

    @Test
    public void storedStatusIsReadFromNewInstance() throws Exception {
        try (java.io.FileWriter writer = new java.io.FileWriter(host.app.getFileStreamPath("bad.playlist"))) {
            writer.write("not a time\n");
        }
        // A header that cannot be read ends the load with ERROR_LOADING.
        assertEquals("ERROR_LOADING", run(createLoadIntent(host.app, "bad.playlist"), ACTION_PLAYLIST_NOT_LOADED)
                .getStringExtra(EXTRA_STATUS));
        // A manager from a second host is a separate instance, so its checks can only reflect the
        // status stored in SharedPreferences, as the direct write below shows.
        Audioplayer_1621843279_263d5b3d78_PlaylistManager other =
                new AndroidHost().service(Audioplayer_1621843279_263d5b3d78_PlaylistManager.class);
        // After a failed load, the stored status counts as neither loading, saving nor expanding.
        assertFalse(isLoadingOrExpanding(other));
        assertFalse(isSavingOrExpanding(other));

        // As stored by a manager that is still expanding.
        host.app.getSharedPreferences("com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // Writing EXPANDING straight into the preferences makes both checks true, since expanding
        // counts as both loading and saving.
        assertTrue(isLoadingOrExpanding(other));
        assertTrue(isSavingOrExpanding(other));

        save(playlist("status"), "status.playlist");
        // A completed save overwrites the stored status, so both checks are false again.
        assertFalse(isLoadingOrExpanding(other));
        assertFalse(isSavingOrExpanding(other));
    }
}
