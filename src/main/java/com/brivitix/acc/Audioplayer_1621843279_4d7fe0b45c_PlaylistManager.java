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
 * An {@link IntentService} subclass for handling load, expand and save playlist
 * requests in a background thread and broadcasting the results.
 */
public class Audioplayer_1621843279_4d7fe0b45c_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix, so receivers can match every broadcast from
	 * this service by the prefix alone.
	 */
	private static final String ACTION_PREFIX = "com.brivitix.acc.Audioplayer_1621843279_4d7fe0b45c.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a shorter prefix than the action names; senders and receivers must build keys
     * from these constants, not from ACTION_PREFIX.
     */
    static final String EXTRA_PREFIX = "com.brivitix.acc.PlaylistManager.extra.";
    private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Default maximum playlist age: one day
    static final long DEFAULT_MAX_AGE_MSECS = DateUtils.DAY_IN_MILLIS;
    private static final String PREFS_FILE_NAME = "com.brivitix.acc.Audioplayer_1621843279_4d7fe0b45c.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Static so the loaded or expanded playlist outlives a service instance and can be handed to
     * callers without going through an Intent.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread and replaces these objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; it is never reset, so it affects every later
     * request handled by this instance.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * @param context Context used to address this service
     * @param fileName File name of the playlist
     * @return An intent to start an IntentService with the given load task
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1621843279_4d7fe0b45c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        
        // Ignore expiry date, if any
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Loads the requested playlist only if it has been modified within the
     * allowable time and if a load is not already in progress.
     * 
     * @param fileName The file name of the playlist
     * @param maxAgeMillis The maximum allowable age of the playlist in
     *   milliseconds
     * @return The loaded playlist or null if it cannot or should not be loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The time is taken before loading, so a slow load does not add to the measured
            	// age.
            	long now = System.currentTimeMillis();
                loader.readHeader(this, fileName);
                if (!loader.isCancelled() && !loader.isRunning()) {
                    // Process playlist only if not loading already
        			long age = now - loader.referenceTime;
                    // A negative age means the file time is ahead of the clock and counts as
                    // stale, unless the age check is off because maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {                    
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * @param context Context used to read the stored status
     * @return Current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
        	// valueOf throws if the stored string is not a current constant name, for example
        	// after a constant is renamed.
        	status = PlaylistStatus.valueOf(
        			prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }
    
    // Private action helpers
        
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
        		PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
        	    editor.putString(key, status.name());
        	    // commit writes synchronously, so a status read straight after this call sees the
        	    // new value.
        	    editor.commit();
            }
        }
    }

    /**
     * Any failure, including a null playlist or an empty file name, ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Save the playlist if a file name is given
        if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writePlaylist(this, fileName);
				setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    // Broadcast helpers
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}
	
    /**
     * Carries the current status so receivers can tell which operation failed.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	intent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Status helpers for callers of this IntentService
    
    /**
     * @return The loaded playlist instance or null if it cannot be accessed
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * @param context A Context object retained by the caller
     * @return True if the playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param context A Context object retained by the caller
     * @return True if the playlist is being loaded or expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
    	return (status == PlaylistStatus.LOADING ||
    	   status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param context A Context object retained by the caller
     * @return True if the playlist is being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
    	return (status == PlaylistStatus.SAVING ||
    	   status == PlaylistStatus.EXPANDING);
    }
    
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	public Audioplayer_1621843279_4d7fe0b45c_PlaylistManager() {
	    super("Audioplayer_1621843279_4d7fe0b45c_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Broadcasts are sent through this manager instead of Context.sendBroadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onDestroy() {
	    // Cancel the loader if the service is destroyed while it is still
	    // active and the playlist is not being saved
		if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

	    // Cancel the expander if it is still running or busy
		if (expander != null &&
            (expander.isRunning() || expander.isPending())) {
		    expander.cancel();
        }

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
		        final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
		        final long maxAge = intent.getLongExtra(
		        		EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MSECS);
		        
				if (fileName != null && !"".equals(fileName)) {		    
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// A cancel that arrived during the load wins over its result.
					if (cancelled || (loader != null && loader.isCancelled()) ||
			           (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
					        final Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					        // The playlist itself is handed over through a
					        // static field; the broadcast carries only its ID.
        			        currentPlaylist = playlist;
					        AudioService.onPlaylistLoaded(playlist);
					        
					    	broadcast.putExtra(EXTRA_FILE_NAME, fileName);
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
				        final Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILE_NAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
		            }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(fileName, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist during expansion.
				final Playlist current = currentPlaylist;
            	Playlist playlist = null;
            	if (current != null) {
            		String playlistId = current.id;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                    		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                    		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // Saves only when the flag is set and the file name is not empty; a null name
                    // still passes this check and savePlaylist then rejects it.
                    final boolean save = (!"".equals(fileName) &&
                    	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, current.id);
                    	return;
                    } else if (current != null) {
    	                final Resources res = getResources();
    		            if (res != null) {
    		            	expander = new Playlist.PlaylistExpander(
    		            			current.id, current.name);
    		           	    if (expander != null) {
    		           	        // Carry the playlist's properties over to the expanded one
    		           	        expander.name = current.name;
    		           	        expander.creator = current.creator;
    		           	        expander.description = current.description;
    		           	        expander.coverArt = current.coverArt;
    	    	                playlist = expander.
    		            	      expand(res.getStringArray(filesResId),
    		            	        res.getStringArray(titlesResId),
    		            	        res.getStringArray(descriptionsResId),
    		            	        res.getStringArray(trackTypesResId)
    		  	                ).
    		  	                build();
    		           	    }
    		            }
                    }

    		        // The expander was cancelled while running.
				    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
				    } else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
    	                AudioService.onPlaylistExpanded(playlist);
                    	if (playlist != null) {
	                        final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			        currentPlaylist = playlist;
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcastManager.sendBroadcast(broadcast);
                    	}
                    	if (save) {
                    		savePlaylist(playlist, fileName);
                    	}
    	            } else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
    	            }
            	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would run it only after
        // the queued work, which is too late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
        	stopSelf();
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
