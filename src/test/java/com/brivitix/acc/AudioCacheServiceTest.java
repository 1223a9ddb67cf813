/*
 * Tests the audio cache service under Robolectric through AndroidHost, which creates the service,
 * runs the main looper and records local broadcasts for the actions listed below. Each test serves
 * a track and an HTML page from a TestServer, drives the service by direct calls or start
 * commands, then waits for a recorded broadcast or a polled condition. The tests cover downloads
 * landing in the cache directory, refused and cancelled downloads, deletion, saving and loading
 * cache files, switching and merging cache maps, and eviction past capacity. Broadcasts are
 * cleared between steps so that each wait sees only what the step under test sent.
 */
package com.brivitix.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brivitix.acc.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's broadcast actions; each wait appends the event name, such as
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.brivitix.acc.AudioCache.broadcast.";
    private static final String EXTRA = "com.brivitix.acc.extra.";
    private static final String DOWNLOADER_ERROR = "com.brivitix.acc.FileDownloader.broadcast.ERROR";

    /**
     * The host records only broadcasts whose action is in this list, so an action a test waits on
     * must be listed here, including the downloader's own error.
     */
    private final AndroidHost host = new AndroidHost(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", DOWNLOADER_ERROR);
    private TestServer server;
    private AudioCacheService service;
    private String track;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.files.put("/track.mp3", "audio bytes".getBytes("ISO-8859-1"));
        server.files.put("/page.html", "<html></html>".getBytes("ISO-8859-1"));
        track = server.url("/track.mp3");
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Hands the command straight to the service with start id 0, not through the app's
     * started-service queue; an empty filename is passed by the save tests.
     */
    private void command(String action, String filename, boolean onlyIfChanged) {
        service.onStartCommand(new Intent("com.brivitix.acc.AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged), 0, 0);
    }

    /**
     * Clears afterwards so that a later wait for DOWNLOADED cannot match this download.
     */
    private void downloadTrack() {
        assertTrue(service.download(track, false, false, null));
        host.await(BROADCAST + "DOWNLOADED");
        host.broadcasts.clear();
    }

    /** Selects a cache file that is not registered yet, and waits for its load to end. */
    private void select(String filename) {
        // Clearing first keeps an ERROR or LOADED left by an earlier step from ending the wait at
        // once.
        host.broadcasts.clear();
        service.selectFile(filename);
        // A file that was never written may end in ERROR rather than LOADED, so either broadcast
        // ends the wait.
        host.runUntil(() -> host.broadcast(BROADCAST + "ERROR") != null || host.broadcast(BROADCAST + "LOADED") != null);
        host.broadcasts.clear();
    }

    @Test
    public void downloadLandsInCacheDirectory() {
        assertTrue(service.download(track, false, false, null));
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");

        File file = new File(service.getItemPath(track));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals("audio bytes".length(), file.length());
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isDownloaded(track));
        assertEquals(Status.DOWNLOADED, service.getItem(track).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URL again is expected to be reported as ALREADY_IN_CACHE, with the same path,
        // rather than fetched.
        assertTrue(service.download(track, false, false, null));
        assertEquals(file.getPath(), host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutConnectivityNothingIsQueued() {
        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info stands for no connectivity: download must return false, post no
        // notification and start nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(service.download(track, false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void refusedDownloadsEndInErrorWithMessage() {
        // One URL the server has no file for and one that serves HTML instead of audio; both must
        // end in ERROR and leave no file.
        for (String url : new String[] {server.url("/missing.mp3"), server.url("/page.html")}) {
            // Cleared on each pass so that the wait finds this URL's error, not the previous
            // one's.
            host.broadcasts.clear();
            assertTrue(service.download(url, false, false, null));
            Intent error = host.await(BROADCAST + "ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailingAfterSwitchToAnotherCacheFileEnds() {
        // The failing download is queued while one cache file is selected and fails after another
        // is selected; it must still leave the pending set and stop the foreground state.
        select("queued-cache");
        String missing = server.url("/missing.mp3");
        assertTrue(service.download(missing, false, false, null));
        service.selectFile("switched-cache");
        host.await(DOWNLOADER_ERROR);

        assertFalse(service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() {
        String slow = server.url("/slow.mp3");
        assertTrue(service.download(slow, false, false, null));
        // Waiting for DOWNLOADING means the cancel hits a running download, not a queued one.
        host.runUntil(() -> service.getItem(slow).status == Status.DOWNLOADING);

        service.cancelDownload(slow);
        host.runUntil(() -> service.getItem(slow).status == Status.CANCELLED);
        assertFalse(service.isDownloaded(slow));
        assertFalse(new File(service.getItemPath(slow)).exists());
        // Neither the final file nor its temp file may remain after a cancel.
        assertFalse(new File(service.getItemTempPath(slow)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        downloadTrack();
        File file = new File(service.getItemPath(track));

        assertTrue(service.deleteItem(track));
        Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(track, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(track));
    }

    @Test
    public void savedCacheLoadsInNewServiceInstance() {
        select("saved-cache");
        downloadTrack();
        command("SAVE_CACHE", "saved-cache", false);
        host.await(BROADCAST + "SAVED");

        // A new process: no map registered, a new service instance.
        AudioCacheService.registerCacheMap("saved-cache", null);
        // A host built with no actions records nothing, so waits in this test go through the first
        // host; both use the same main looper.
        AudioCacheService next = new AndroidHost().service(AudioCacheService.class);
        next.onStartCommand(new Intent("com.brivitix.acc.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved-cache"), 0, 0);
        // The map appears in the static registry only once the new instance has read the saved
        // file.
        host.runUntil(() -> AudioCacheService.getCacheMap("saved-cache") != null);
        next.selectFile("saved-cache");

        assertTrue(next.isDownloaded(track));
        // Both instances must resolve the track to the same path in the cache.
        assertEquals(service.getItemPath(track), next.getItemPath(track));
    }

    @Test
    public void loadingMissingCacheFileIsError() {
        command("LOAD_CACHE", "no-such-cache", false);
        assertNotNull(host.await(BROADCAST + "ERROR"));
    }

    @Test
    public void changeDuringSaveIsSavedAgain() throws Exception {
        select("changing-cache");
        service.setItemStatus("first", Status.READY);
        command("SAVE_CACHE", "", false);
        // The short sleep lets the first save start before the second change, which the service is
        // expected to catch with a second save.
        Thread.sleep(5);
        service.setItemStatus("second", Status.READY);
        host.await(BROADCAST + "SAVED");
        host.broadcasts.clear();

        // With onlyIfChanged set this still saves, because the second change came after the
        // earlier save started.
        command("SAVE_CACHE", "", true);
        host.await(BROADCAST + "SAVED");
        host.broadcasts.clear();
        // Nothing changed since that save started.
        command("SAVE_CACHE", "", true);
        // An empty started-service queue shows that the unchanged cache was not saved.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void selectSwitchesMapsAndMergeFoldsInAnotherFile() {
        select("first-cache");
        service.setItemStatus("first item", Status.READY);
        select("other-cache");
        assertFalse(service.hasItem("first item"));
        service.setItemStatus("other item", Status.READY);
        service.selectFile("first-cache");
        assertTrue(service.hasItem("first item"));
        assertFalse(service.hasItem("other item"));
        // Selecting first-cache writes other-cache to its file; the merge reads that file, so it
        // must exist first.
        host.runUntil(() -> host.app.getFileStreamPath("other-cache").exists());

        service.mergeAndDeleteCache("other-cache");
        host.await(BROADCAST + "LOADED");
        host.runUntil(() -> !host.app.getFileStreamPath("other-cache").exists());
        assertTrue(service.hasItem("first item"));
        assertTrue(service.hasItem("other item"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() {
        // The download starts under tagged-cache and ends after later-cache is selected, so its
        // result must go to tagged-cache's file, not the selected map.
        select("tagged-cache");
        assertTrue(service.download(track, false, false, null));
        service.selectFile("later-cache");
        host.await(BROADCAST + "DOWNLOADED");
        assertFalse(service.isDownloaded(track));

        // Dropping the registered map makes the select reload it from its file, which shows the
        // download was saved there.
        AudioCacheService.registerCacheMap("tagged-cache", null);
        select("tagged-cache");
        assertTrue(service.isDownloaded(track));
        assertTrue(new File(service.getItemPath(track)).exists());
    }

    @Test
    public void mapPastCapacityDeletesOldestFile() {
        downloadTrack();
        File file = new File(service.getItemPath(track));

        // The downloaded track is already in the map, so this many new items takes it one past
        // capacity and the oldest item, the track, is evicted with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemStatus("item " + i, Status.READY);
        }
        Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(track, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(track));
    }
}
