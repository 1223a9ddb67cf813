/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * records each step as a status in shared preferences and reports each outcome as a local
 * broadcast. A load reads the header first and reads the full playlist only if it is new enough.
 * It then keeps the playlist in a static field and passes it to AudioService. An expand builds a
 * new playlist from that static playlist plus four string-array resources, replaces it, and can
 * then save it. A cancel request sets flags that the worker checks after each long step.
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

public class Audioplayer_1621843279_fa6b58f63a_PlaylistManager extends IntentService {

	/**
	 * The CANCEL action is handled in onStartCommand, so it takes effect at once. LOAD, EXPAND and
	 * SAVE are queued and handled in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "com.brivitix.acc.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.brivitix.acc.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivitix.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivitix.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.brivitix.acc.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivitix.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * One day. Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String BROADCAST_PLAYLIST_LOADED = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the playlist outlives each service instance and other components can read or
	 * replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError may read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread. It is never reset,
	 * so it affects every later load or expand handled by this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields so that a cancel or onDestroy can mark the loader or expander that is
	 * currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1621843279_fa6b58f63a_PlaylistManager() {
        super(Audioplayer_1621843279_fa6b58f63a_PlaylistManager.class.getSimpleName());
    }
    
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1621843279_fa6b58f63a_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, fileName);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 skips the age check
    	return i;
    }
    
    /**
     * Returns null when the header is stale, the read fails, the file is missing or an I/O error
     * occurs, setting the matching status each time. If the loader was cancelled without failing,
     * status stays LOADING and onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	        	// Taken before the header read, so the age is measured from when loading began.
	        	long currentTime = System.currentTimeMillis();
				loader.readHeader(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with a one-day maximum of 86,400,000 ms and a reference time
					// two days old, the age is 172,800,000, so the result is STALE and the body is
					// never read. A negative age, where the reference time is in the future, also
					// counts as STALE.
					long loaderAge = currentTime - loader.referenceTime;
					if ((maxAgeMilliSecs > 0) && 
							((loaderAge < 0) || (loaderAge > maxAgeMilliSecs))) {
			        	setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.readPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet.
     * Callers outside the service can check progress without binding to it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    // This preferences name must match the one in storePreference.
	    SharedPreferences prefs = context.getSharedPreferences("com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager", Context.MODE_PRIVATE);
	    if ((prefs != null) && prefs.contains("STATUS")) {
	    	final String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(statusValue);
	    }
	    return status;
    }
    
    /**
     * Every ACTION_ and BROADCAST_ constant begins with this prefix.
     */
    public static String getActionPrefix() {
		return "com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
	 * broadcast. An IOException from the write reaches the same path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writePlaylist(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				// Returning here skips the error path below.
				return;
			} catch (IOException ex) {
                    ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field serves this instance, while the persisted copy serves the static query methods.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storePreference("STATUS", status);
	}

	private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}

	private void storePreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.brivitix.acc.Audioplayer_1621843279_fa6b58f63a.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened. A null file
	 * name or playlist id is left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
    
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a write that has started is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one intent at a time on the worker thread. Each branch sets a starting status, then
	 * ends with exactly one broadcast, or two when an expand is followed by a save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing, while createLoadIntent always
				// sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
			        // Checked before anything is published, so a cancelled load never replaces
			        // currentPlaylist or reaches AudioService.
			        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(fileName, null);
			        	return;
			        }
					String actionToBroadcast;
					if (playlist != null) {
			        	actionToBroadcast = BROADCAST_PLAYLIST_LOADED;
					} else {
			        	actionToBroadcast = BROADCAST_PLAYLIST_NOT_LOADED;
					}
			        Intent bcastIntent = new Intent();
			        bcastIntent.setAction(actionToBroadcast);
			        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (playlist != null) {
						// The playlist is stored and AudioService is told before the broadcast
						// goes out, so a receiver can already get it through getCurrentPlaylist.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
				        bcastIntent.putExtra(EXTRA_FILENAME, fileName);
				        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					} else {
				        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND.
				        bcastIntent.putExtra(EXTRA_STATUS, status.name());
				        bcastIntent.putExtra(EXTRA_FILENAME, fileName);
					}
			        broadcastManager.sendBroadcast(bcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test if the extra is true. savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				Playlist expandedPlaylist = null;
				// Expanding needs a playlist already loaded or set through setCurrentPlaylist.
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;

		        if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        	return;
				} else {
					Resources res = getResources();
					if (res != null) {
				        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					    if (expander != null) {
					    	final String[] files = res.getStringArray(filesResId);
					    	final String[] titles = res.getStringArray(titlesResId);
					    	final String[] descs = res.getStringArray(descriptionsResId);
					    	final String[] trackTypes = res.getStringArray(trackTypesResId);
					        // Copies the source playlist's metadata so the expanded playlist keeps
					        // it.
					        expander.creator = playlistToExpand.creator;
					        expander.category = playlistToExpand.category;
					        expander.description = playlistToExpand.description;
					        expander.coverArt = playlistToExpand.coverArt;
					        expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
					    }
					}
				}
		        // A cancel during expand is only noticed after expand returns, and the built
		        // result is then thrown away.
		        if ((expander != null) && (expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        	return;
		        }
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// notify that the playlist was expanded, passing along its id
			        Intent bcastIntent = new Intent();
			        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers get the expanded playlist.
					currentPlaylist = expandedPlaylist;
			        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        broadcastManager.sendBroadcast(bcastIntent);

			        // Runs after the EXPANDED broadcast, so status moves from EXPANDED to SAVING
			        // and then to SAVED or ERROR_SAVING, with a second broadcast.
			        if (saveAfterExpanding) {
			        	savePlaylist(expandedPlaylist, fileName);
			        	return;
			        }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current, possibly null, which savePlaylist reports as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(getCurrentPlaylist(), fileName);
				return;
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel reaches loaders and expanders while the worker is busy.
	 * The cancel intent is still handed to super, which queues it, and onHandleIntent matches no
	 * branch for it.
	 */
	@Override
	public int onStartCommand(Intent cmd, int flags, int startId) {
		if ((cmd != null) && ACTION_CANCEL.equals(cmd.getAction())) {
			cancelled = true;
	        if (loader != null) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander != null) {
	            expander.cancel();
	        }
			stopSelf();
	    }
	    return super.onStartCommand(cmd, flags, startId);
	}
}
