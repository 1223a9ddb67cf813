/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load reads a
 * playlist file's header, checks the file's age against a limit, then reads the playlist. An
 * expand builds a new playlist from four string-array resources plus the loaded playlist's
 * metadata, and can save it afterwards; a save writes the loaded playlist to a file. Loads and
 * expands notify AudioService, and each outcome goes out as a local broadcast carrying a filename,
 * a playlist id or a status name. A static field holds the loaded playlist between intents, each
 * status is persisted in shared preferences for the static query helpers, and a cancel intent
 * handled on the main thread flags the running loader or expander.
 */
package com.brivitix.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1621843279_d94589c204_PlaylistManager extends IntentService {

    /**
     * LOAD is private, so callers outside this class build load intents with createLoadIntent; the
     * other actions are package-visible.
     */
    private static final String ACTION_LOAD = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.brivitix.acc.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivitix.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivitix.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivitix.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each outcome is a local broadcast with category DEFAULT; only SAVED and ERROR are visible
     * outside the class.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager.broadcast.ERROR";
    /**
     * Also the base of the string returned by getPrefix.
     */
    private static final String PREFS_NAME = "com.brivitix.acc.Audioplayer_1621843279_d94589c204.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance; a load sets it, an expand replaces it, and
     * save and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set on this instance; sendErrorBroadcast and the not-loaded broadcast read its
     * name at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so once set, every later load or expand on
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    static final String EXTRA_STATUS = "com.brivitix.acc.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.brivitix.acc.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used when a load intent carries no max-age extra: a file saved more than a day earlier counts
     * as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Creates an intent to load a playlist file with the given filename.
     * The file never goes 'stale' when loaded through this intent.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist; a load intent built
        // without this extra gets the one-day default instead.
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1621843279_d94589c204_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public Audioplayer_1621843279_d94589c204_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audioplayer_1621843279_d94589c204_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every result and error path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on
        // the worker; the volatile fields carry the flags between the threads.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel loading or expanding, if in progress
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which also cancels a pending or running loader or
            // expander.
            stopSelf();
        }
        // The cancel intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the work starts, so isLoadingOrExpanding reports true during
                // the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // It is acceptable to pass 0 as the MAX_AGE_MILLISECS extra to indicate the file never goes 'stale'
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING with that
                // filename.
                if (filename != null && ! ""
                        .equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a cancel that arrives mid-read discards any
                    // playlist read, even a complete one, and reports CANCELLED_LOADING.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    // On success the status stays FRESH, as set by loadPlaylist.
                    if (pl != null) {
                        // The playlist has been loaded
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = pl;
                            AudioService.onPlaylistLoaded(pl);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Could not load
                        // Notify caller:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Lets receivers tell a missing file (NOT_FOUND) from an outdated one
                        // (STALE) or a read error (ERROR_LOADING).
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // Missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expand; with none, it
                // reports ERROR_EXPANDING without a playlist id.
                Playlist pl = loadedPlaylist;
                String playlistId = null;
                if (pl != null) {
                    playlistId = pl.id;
                    // Each id defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers pass
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs the boolean extra. An empty filename turns it off, while a
                    // missing filename leaves it on, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts reports CANCELLED_EXPANDING with
                    // the loaded playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while expand runs on this thread.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Together with the id and name passed to the constructor, these
                                // four fields carry the loaded playlist's metadata into the
                                // expander.
                                expander.creator = pl.creator;
                                expander.coverArt = pl.coverArt;
                                expander.description = pl.description;
                                expander.category = pl.category;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may be cancelled from onStartCommand while expand runs; any
                    // result built after that is dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expansion before the shared playlist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on, ACTION_SAVE and getLoadedPlaylist use the expanded
                                // playlist.
                                loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the save finishes before the next
                            // queued intent, and its status replaces EXPANDED.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        // Could not expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Missing playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Ends with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast for a
     * null playlist, a null or empty filename, or an IOException while writing.
     */
    private void savePlaylist(Playlist pl, String saveFilename) {
        if ((pl == null) || (saveFilename == null) || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(saveFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistFile so onDestroy sees it; onDestroy leaves the loader alone while
            // the status is SAVING, so the write is not cancelled.
            playlistFile = new Playlist.PlaylistLoader(pl);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.writePlaylist(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                // Notify caller:
                sendSavedBroadcast(saveFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(saveFilename, null);
            }
        }
    }

    private void sendSavedBroadcast(final String saveFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is read at send time, so each caller sets it first; the filename and id extras
     * are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the header reads without a cancel or failure and the file is
     * fresh enough. Otherwise it returns null, with the status set to NOT_FOUND, STALE or
     * ERROR_LOADING, or left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist pl = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the header read, so the time spent reading is not counted in the
                // age.
                final long nowMillisecs = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Nothing to create a playlist from; pl stays null. A failed read is an error.
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillisecs = nowMillisecs - playlistFile.referenceTime;
                    // With the one-day default of 86,400,000 ms, a file 3,600,000 ms old is read
                    // and marked FRESH, while one 90,000,000 ms old is STALE. A reference time in
                    // the future gives a negative age, which is STALE unless maxAgeMillisecs is 0
                    // or less.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        pl = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return pl;
    }

    /**
     * Every status change goes both to the field, which the broadcasts read, and to shared
     * preferences, which readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /**
     * Works without a running service; a missing key gives UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATUS_KEY)) {
            final String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new status.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus of any instance.
     * onDestroy does not change it, so after a stop mid-load or mid-expand they keep reporting
     * that step until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is flagged
        // cancelled, so the worker's checks discard its result.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Replaces the shared playlist that later expand and save intents work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
