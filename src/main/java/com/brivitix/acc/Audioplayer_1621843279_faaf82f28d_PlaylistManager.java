/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each state change goes through setStatus,
 * which keeps the status field and a copy in private SharedPreferences, so the static isExpanding,
 * isLoadingOrExpanding and isSavingOrExpanding checks can read progress from any ContextWrapper
 * without a service instance. A successful load or expansion replaces the static currentPlaylist
 * and notifies AudioService. Save and expand read currentPlaylist, so a load or a
 * setCurrentPlaylist call must come first. A cancel intent is caught in onStartCommand on the main
 * thread, which sets the cancelled flag and marks the active loader or expander cancelled; the
 * worker checks those flags after its long steps.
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

public class Audioplayer_1621843279_faaf82f28d_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent back to listeners; ERROR covers both failed and cancelled
     * operations, with the status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request and broadcast intents; FILENAME appears in both directions.
     */
    private static final String EXTRA_FILENAME =
            "com.brivitix.acc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brivitix.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.brivitix.acc.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.brivitix.acc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.brivitix.acc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.brivitix.acc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brivitix.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brivitix.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brivitix.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds the last status under PREF_STATUS, read back by
     * readStoredStatus.
     */
    private static final String PREFS_NAME =
            "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /** Default maximum age of a loaded playlist: one day. */
    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives each service instance; shared with callers through getCurrentPlaylist
     * and setCurrentPlaylist and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast methods can use
     * it.
     */
    private LocalBroadcastManager broadcaster;


    public Audioplayer_1621843279_faaf82f28d_PlaylistManager() {
        super("Audioplayer_1621843279_faaf82f28d_PlaylistManager");
    }

    /**
     * Builds an explicit load request with a max age of 0, which makes loadPlaylist accept the
     * stored playlist at any age; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audioplayer_1621843279_faaf82f28d_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    /**
     * Returns null when the file is missing, unreadable, cancelled, in error or too old. The
     * status is set to FRESH, STALE, NOT_FOUND or ERROR_LOADING on those paths, except for
     * cancellation, which leaves it unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled while
        // readHeader runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Time of this load attempt, used to compute the age of the stored playlist.
            final long loadAttemptTimestamp = System.currentTimeMillis();
            loader.readHeader(this, filename);
            // A cancelled header read matches neither branch and leaves status at LOADING, which
            // onHandleIntent then replaces with CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: an attempt at 1,000,000 ms on a header with referenceTime 999,000 gives
                // an age of 1,000, which is FRESH under the one-day limit; a referenceTime later
                // than the attempt gives a negative age and STALE, unless the limit is 0 or less.
                long age = loadAttemptTimestamp - loader.referenceTime;
                // If the playlist has been loaded and it is not more than
                // maxAgeMillisecs old...
                if (maxAgeMillisecs <= 0 ||
                        age >= 0 && age <= maxAgeMillisecs) {
                    // Create and return the playlist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    // The stored playlist is older than the allowed age.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (final FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must stay ahead of the
            // general one for a missing file to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStoredStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns the prefix that begins each action name above, ending in a dot.
     */
    public static String getKeyPrefix() {
        return "com.brivitix.acc.Audioplayer_1621843279_faaf82f28d.PlaylistManager.";
    }

    /**
     * Lets other components install the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            // Status indicates error; broadcast the error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // setStatus must run first because broadcastError copies the current status field into
            // EXTRA_STATUS.
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader for writing; keeping it in the loader field makes it
        // visible to onDestroy, which leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.writePlaylist(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStoredStatus sees
            // the final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            // Status indicates error; broadcast the error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The single path for status changes, keeping the in-memory status and the stored copy in
     * step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStoredStatus(PREF_STATUS, this.status);
    }


    private void broadcastSaved(final String filename) {

        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    private void putStoredStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the next step of the
        // handler, such as a broadcast, runs.
        editor.commit();
    }


    /**
     * Sends ACTION_ERROR with the current status name; filename and playlistId are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /** Return the currently managed playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Return true if the stored status shows that a playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Return true if the stored playlist manager status shows that the playlist is
     * loading or being expanded.
     *
     * @param context
     *            the context whose playlist manager status will be checked.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Return true if the stored playlist manager status shows that the playlist is
     * saving or being expanded.
     *
     * @param context
     *            the context whose playlist manager status will be checked.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled when the service is destroyed, except
        // while status is SAVING, when the loader is left untouched.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored before any checks, so isLoadingOrExpanding reports true for the
            // whole attempt.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to the one-day MAX_AGE_MILLISECS when the extra is absent;
            // createLoadIntent always supplies 0.
            final long maxAgeMillisecs =
                    intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                // Status indicates error; broadcast the error.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading, so a cancel that arrived during loadPlaylist overrides
            // whatever status it set, even FRESH.
            if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    this.expander != null && this.expander.isCancelled()) {
                // Loading was cancelled; broadcast the cancellation.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {

                if (playlist != null) {
                    // Broadcast that playlist is loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before AudioService is told, so code reached
                    // from onPlaylistLoaded that calls getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Broadcast that playlist is not loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // EXTRA_STATUS carries the status loadPlaylist left behind, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // Expand the current playlist with the tracks from the given resource arrays.
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist; without one, ERROR_EXPANDING is
            // broadcast with neither filename nor playlist id.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // Status indicates error; broadcast the error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each missing resource-array extra defaults to 0.
            final int filesArrayId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesArrayId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsArrayId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesArrayId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag set and a filename that is not the empty string; a null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean shouldSave =
                    (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

            // Create the new playlist from the current playlist and the tracks in
            // the resource arrays.
            Playlist expandedPlayList = null;
            // A cancel that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the id and name in its constructor; the other
                        // metadata fields are copied across before expand so the built playlist
                        // carries them.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesArrayId);
                            String[] titles =
                                    res.getStringArray(titlesArrayId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsArrayId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesArrayId);
                            this.expander.description = playlist.description;
                            this.expander.category = playlist.category;
                            this.expander.creator = playlist.creator;
                            this.expander.coverArt = playlist.coverArt;
                            // The four arrays go to expand in files, titles, descriptions, track
                            // types order, and build then produces the new Playlist.
                            expandedPlayList =
                                    this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Checked after build, so a cancel during expand discards the result even if one was
            // produced.
            if (this.expander != null && this.expander.isCancelled()) {
                // Expanding was cancelled; broadcast the cancellation.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlayList != null) {
                // Notify the audio service.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlayList);
                // Broadcast that playlist was expanded.
                if (expandedPlayList != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlayList;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlayList.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Save the playlist if requested.
                if (shouldSave) {
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                    // requested save the stored status is a save status rather than EXPANDED.
                    savePlaylist(expandedPlayList, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // SAVING is stored here, and savePlaylist stores it again unless the playlist or
            // filename is missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Nothing left to do: onStartCommand already applied the cancel before this intent was
            // queued.
            return;
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs requests one at a time,
            // so a queued cancel would only be seen after the current request finished.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still running;
                // the cancel intent is still passed to super, which queues it for onHandleIntent.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
