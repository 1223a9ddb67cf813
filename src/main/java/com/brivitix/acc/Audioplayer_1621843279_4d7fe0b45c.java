/*
 * Drives the player screen: on create it starts and binds AudioCacheService, asks the playlist
 * manager to load the playlist file and listens for local broadcasts from both. Playlist
 * broadcasts replace the shown playlist, or after a failed load start expansion of the default
 * one; every received broadcast redraws the grid. Cells look up their status in the bound cache
 * and act on it, and a tap hands the track to AudioItemLoader on a new thread, whose result
 * returns through onAudioItemLoaded and ends in the info dialog.
 */
package com.brivitix.acc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitix.acc.CacheItem.Status;

/**
 * The player screen, the app's start. It shows the current playlist's tracks in a grid with their
 * audio cache status. A long press downloads a track that is not in the cache, cancels one that
 * is downloading and deletes one that is downloaded; a tap shows the track's info (dialog 3 while
 * its tag is read, then dialog 2).
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1621843279_4d7fe0b45c extends Activity {

    /** The playlist file the player loads, and saves the default playlist to when none loads. */
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";

    private static final String CACHE_BROADCAST = "com.brivitix.acc.AudioCache.broadcast.";

    String errorMessage;
    /**
     * These fields make up the info dialog's text through updateInfoDialog; the result callbacks
     * write them directly.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    boolean trackInfoReady;

    /**
     * Null until the service connects and after it disconnects; clicks and status lookups check it
     * first.
     */
    private AudioCache audioCache;
    private Playlist playlist = new Playlist();
    private final TrackAdapter adapter = new TrackAdapter();
    private AlertDialog infoDialog;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder that hands back the service as an AudioCache;
            // CACHE_FILE is selected before the first redraw asks for statuses.
            audioCache = ((ServiceBinder<AudioCache>) binder).getService();
            audioCache.selectFile(CACHE_FILE);
            // Cells bound before the connection show blank statuses, so the grid is redrawn now.
            refreshViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load switches to the default playlist built from resource arrays.
                expandDefaultPlaylist();
            } else if (Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                playlist = Audioplayer_1621843279_263d5b3d78_PlaylistManager.getCurrentPlaylist();
            }
            // Cache broadcasts, for status changes, downloads, deletions, loads and errors, need
            // only a redraw, so every action ends here.
            refreshViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter lists every category the intent carries, so this
        // admits broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"}) {
            filter.addAction(CACHE_BROADCAST + broadcast);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Intent cacheIntent = new Intent("com.brivitix.acc.AudioCache.action.START", null, this, AudioCacheService.class);
        // Starting the service as well as binding keeps it running after this screen unbinds in
        // onDestroy.
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1621843279_263d5b3d78_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** Makes the default playlist current and fills it from its resource arrays, then saves it. */
    private void expandDefaultPlaylist() {
        Playlist defaults = new Playlist();
        defaults.id = "default";
        defaults.name = getString(R.string.default_playlist_name);
        Audioplayer_1621843279_263d5b3d78_PlaylistManager.setCurrentPlaylist(defaults);
        startService(new Intent(Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1621843279_263d5b3d78_PlaylistManager.class)
                .putExtra(Audioplayer_1621843279_263d5b3d78_PlaylistManager.EXTRA_FILES_RES_ID, R.array.default_playlist_files)
                .putExtra(Audioplayer_1621843279_263d5b3d78_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.default_playlist_titles)
                .putExtra(Audioplayer_1621843279_263d5b3d78_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.default_playlist_descriptions)
                .putExtra(Audioplayer_1621843279_263d5b3d78_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.default_playlist_track_types)
                .putExtra(Audioplayer_1621843279_263d5b3d78_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1621843279_263d5b3d78_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    /** Reads the track's tag on a worker thread while dialog 3 shows. */
    private void showTrackInfo(int position) {
        AudioItem item = new AudioItem(playlist.titles[position], playlist.files[position]);
        // Dialog 3 stays up until one of the result tasks removes it on the UI thread.
        showDialog(3);
        new Thread(new AudioItemLoader(audioCache, item, new Audioplayer_1621843279_4d7fe0b45c_ItemLoadCallback(this, item))).start();
    }

    private void downloadCancelOrDelete(String file) {
        CacheItem item = audioCache.getItem(file);
        // Example: a CANCELLED or ERROR item that is not downloaded falls to the last branch and
        // is downloaded again, with overwrite and autoplay off.
        if (item.status == Status.QUEUED || item.status == Status.DOWNLOADING) {
            audioCache.cancelDownload(file);
        } else if (item.downloaded) {
            audioCache.deleteItem(file);
        } else {
            audioCache.download(file, false, false, null);
        }
    }

    /** Called on the loader's thread: shows the result on the UI thread. */
    void onAudioItemLoaded(AudioItem item, LoadResult result) {
        // A failure toasts and closes dialog 3; a URL track with no download shows only title and
        // path; otherwise the tag bytes are decoded here, on the loader's thread, and only the
        // display runs on the UI thread.
        if (result.failed) {
            runOnUiThread(new Audioplayer_1621843279_4d7fe0b45c_InfoErrorTask(this));
        } else if (!result.hasLocalFile) {
            runOnUiThread(new Audioplayer_1621843279_4d7fe0b45c_ShowItemDialogTask(this, item));
        } else {
            TrackInfo info = result.decodeTrackInfo();
            runOnUiThread(() -> new Audioplayer_1621843279_4d7fe0b45c_ItemInfoCallback(this, item).onTrackInfo(info));
        }
    }

    void clearInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackPath = "";
        trackInfoReady = false;
    }

    void updateInfoDialog() {
        // Does nothing until onCreateDialog has built the info dialog; after that it rewrites the
        // message of that same dialog, which showDialog reuses.
        if (infoDialog != null) {
            infoDialog.setMessage(getString(R.string.track_info_text,
                    trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath));
        }
    }

    void refreshViews() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id, 2 included, builds the info dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // The empty message at build time is what lets later setMessage calls show text; the
        // dialog is kept so updateInfoDialog can reach it.
        infoDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage("")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        updateInfoDialog();
        return infoDialog;
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView status;

        TrackHolder(View cell) {
            super(cell);
            title = cell.findViewById(R.id.track_title);
            status = cell.findViewById(R.id.track_status);
            // Taps and long presses do nothing until the cache service connects.
            cell.setOnClickListener(view -> {
                if (audioCache != null) {
                    showTrackInfo(getAdapterPosition());
                }
            });
            cell.setOnLongClickListener(view -> {
                if (audioCache != null) {
                    downloadCancelOrDelete(playlist.files[getAdapterPosition()]);
                }
                // Returning true consumes the long press, so it does not also count as a tap.
                return true;
            });
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.title.setText(playlist.titles[position]);
            // Cleared first because a recycled holder still shows the previous track's status.
            holder.status.setText("");
            if (audioCache != null) {
                CacheItem item = audioCache.getItem(playlist.files[position]);
                // Items read from a cache file come back READY with downloaded set, so they show
                // as DOWNLOADED; any other item shows its stored status.
                Status status = item.downloaded && item.status == Status.READY ? Status.DOWNLOADED : item.status;
                // The array is indexed by ordinal, so it needs one label for each Status in
                // declaration order: READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR.
                holder.status.setText(getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows the file array, and the titles array is indexed alongside it.
            return playlist.files.length;
        }
    }
}
