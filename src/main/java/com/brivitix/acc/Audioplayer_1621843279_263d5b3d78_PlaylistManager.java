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
 * An {@link IntentService} subclass for processing playlists in the background using a worker
 * thread.
 * <p>
 * The service receives playlist processing requests in the form of {@link Intent}s. It performs
 * the playlist processing on a single worker thread and sends local broadcasts to convey the
 * results of the processing. Every broadcast is sent with the category
 * "android.intent.category.DEFAULT". The current processing status is also stored under the
 * "STATUS" key of this service's shared preferences.
 * 
 * <dl>
 * <dt>A playlist was loaded</dt>
 * <dd>A broadcast <tt>Intent</tt> with action string set to
 * <tt>"com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.broadcast.PLAYLIST_LOADED"</tt>
 * is sent when the service is done loading a playlist. The status is set to
 * {@link PlaylistStatus#FRESH}. The broadcast carries the file name and the playlist id.</dd>
 * 
 * <dt>A playlist was not loaded</dt>
 * <dd>If the file for the playlist to be loaded was not found, the status is set to
 * {@link PlaylistStatus#NOT_FOUND}. If there was an error loading the playlist, the status is set
 * to {@link PlaylistStatus#ERROR_LOADING}. If the playlist was older than the requested age limit,
 * the status is set to {@link PlaylistStatus#STALE}. The broadcast <tt>Intent</tt> is sent with
 * action string set to
 * <tt>"com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"</tt>
 * and carries the status and the file name.</dd>
 * 
 * <dt>A playlist was expanded</dt>
 * <dd>When the current playlist has been expanded from resource arrays, a broadcast
 * <tt>Intent</tt> is sent with action string set to
 * <tt>"com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.broadcast.PLAYLIST_EXPANDED"</tt>.
 * The status is set to {@link PlaylistStatus#EXPANDED}. The broadcast carries the id of the
 * expanded playlist.</dd>
 * 
 * <dt>A playlist was saved</dt>
 * <dd>When a playlist has been written to a file, the status is set to
 * {@link PlaylistStatus#SAVED} and a broadcast <tt>Intent</tt> is sent with action string set to
 * <tt>"com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.broadcast.PLAYLIST_SAVED"</tt>.
 * The broadcast carries the file name.</dd>
 * 
 * <dt>Errors and cancellations</dt>
 * <dd>Errors and cancellations are reported with a broadcast <tt>Intent</tt> whose action string
 * is set to
 * <tt>"com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.broadcast.ERROR"</tt>.
 * It carries the status (for example {@link PlaylistStatus#ERROR_EXPANDING},
 * {@link PlaylistStatus#CANCELLED_EXPANDING} or {@link PlaylistStatus#ERROR_SAVING}) and, where
 * known, the file name or the playlist id.</dd>
 * </dl>
 * 
 * @see AudioService
 * @see Playlist
 */
public class Audioplayer_1621843279_263d5b3d78_PlaylistManager extends IntentService
{
    /**
     * An intent action used in an <tt>Intent</tt> request to this service for
     * loading a playlist from a file.
     */
    public static final String ACTION_LOAD = "com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.action.LOAD";
    /** 
     * An intent action used in an <tt>Intent</tt> request to this service for
     * expanding the current playlist.
     */
    public static final String ACTION_EXPAND = "com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.action.EXPAND";
    /**
     * An intent action used in an <tt>Intent</tt> request to this service for
     * saving a playlist to a file.
     */
    public static final String ACTION_SAVE = "com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.action.SAVE";
    /**
     * An intent action used in an <tt>Intent</tt> request to this service to
     * cancel a previous playlist load or expand request.
     */
    public static final String ACTION_CANCEL = "com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.action.CANCEL";
    /**
     * An intent extra holding the name of a playlist file used in an on-disk operation.
     */
    public static final String EXTRA_FILENAME = "com.brivitix.acc.PlaylistManager.extra.FILENAME";
    /** 
     * An intent extra used in an <tt>Intent</tt> request to this service that receives
     * the resource id of a String array with the file paths of the tracks in a playlist. The
     * array is retrieved using {@link Resources#getStringArray(int)}. 
     */
    public static final String EXTRA_FILES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.FILES_RES_ID";
    /** 
     * An intent extra used in an <tt>Intent</tt> request to this service that receives
     * the resource id of a String array with the types of the tracks in a playlist. The
     * array is retrieved using {@link Resources#getStringArray(int)}. 
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** 
     * An intent extra used in an <tt>Intent</tt> request to this service that receives
     * the resource id of a String array with the descriptions of the tracks in a playlist. The
     * array is retrieved using {@link Resources#getStringArray(int)}. 
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivitix.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** 
     * An intent extra used in an <tt>Intent</tt> request to this service that receives
     * the resource id of a String array with the titles of the tracks in a playlist. The
     * array is retrieved using {@link Resources#getStringArray(int)}. 
     */
    public static final String EXTRA_TITLES_RES_ID = "com.brivitix.acc.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * An intent extra used in an <tt>Intent</tt> request to this service to receive
     * an age limit, in millisecond units, for a playlist to be loaded. If the playlist is expired,
     * that is, if the time elapsed since the playlist reference time is greater than this age limit
     * value, processing of the playlist returns as soon as meta information about the playlist has
     * been obtained, with a status code set to {@link PlaylistStatus#STALE}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brivitix.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * An intent extra used in an <tt>Intent</tt> request to this service to save
     * a playlist file after it has been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivitix.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * An intent extra used in broadcasts sent by this service to carry the current processing
     * status of a playlist.
     */
    public static final String EXTRA_STATUS = "com.brivitix.acc.PlaylistManager.extra.STATUS";
    /**
     * An intent extra used in broadcasts sent by this service to carry the id of a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.brivitix.acc.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The prefix of the broadcast action strings sent by this service.
     */
    public static final String ACTION_BROADCAST_PREFIX = "com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.broadcast.";
    /**
     * A broadcast action string from this service to indicate that a
     * playlist is loaded and ready for playing.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * A broadcast action string from this service to indicate that a
     * playlist was not loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * A broadcast action string from this service to indicate that a playlist
     * was expanded and is ready for playing.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * A broadcast action string from this service to indicate that a playlist
     * was saved to a file.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * A broadcast action string from this service to indicate that an error
     * or a cancellation has occurred.
     */
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    /*	==================================================================================================================
									MEMBERS
       ==================================================================================================================*/
    // The status of the last playlist load, save or expand operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // A playlist loader.
    private volatile Playlist.PlaylistLoader playlistLoader;
    // An instance of a playlist expander.
    private volatile Playlist.PlaylistExpander playlistExpander;
    // The reference to the latest playlist. Updated when a playlist is loaded or expanded,
    // or through setCurrentPlaylist().
    private static Playlist currentPlaylist;
    // The broadcast manager used to send notifications.
    private LocalBroadcastManager broadcastManager;
    // Set to true when a cancel request is received.
    private volatile boolean cancelled;    


    /*	==================================================================================================================
									PUBLIC INTERFACE
       ==================================================================================================================*/

    /**
     * Builds an <tt>Intent</tt> requesting loading of a playlist in the background, without an
     * age limit.
     * When the loading process is complete, a local broadcast message is sent to inform receivers
     * with an action string set to <tt>Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_PLAYLIST_LOADED</tt>.
     * If the playlist is not loaded, a broadcast message is sent with an action string set to 
     * <tt>Audioplayer_1621843279_263d5b3d78_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED</tt>.
     * 
     * @param context
     * 				A <tt>Context</tt> used to address this service.
     * @param filename
     * 				The name of the file containing the playlist to be loaded.
     * 
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1621843279_263d5b3d78_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age disables the age check in loadPlaylist, so a load built here never
        // reports STALE; omitting this extra would fall back to a one-day limit in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    /**
     * Reads the status last persisted by setStatus, so it can be queried from outside the service
     * process state; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
    	PlaylistStatus res = PlaylistStatus.UNKNOWN;
    	// This preferences name must match the one used by putStatusPreference, or the stored
    	// status is never seen here.
    	SharedPreferences preferences = context.getSharedPreferences("com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (preferences != null)
    	{
    		if (preferences.contains("STATUS"))
    		{
    			// valueOf throws IllegalArgumentException if the stored string is not a current
    			// PlaylistStatus name, for example after a constant is renamed.
    			res = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return res;
    }
    /** 
     * Gets the action prefix for actions and broadcast messages defined for this class.
     * 
     * @return The string prefix for actions and broadcast messages defined for this class.
     */
    public static String getActionPrefix ()
    {
    	// Returns the same text as ACTION_BROADCAST_PREFIX without its trailing "broadcast." part,
    	// so it also matches the request action strings.
    	return "com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager.";
    }
    /**
     * Replaces the playlist used by later EXPAND and SAVE requests; null makes EXPAND fail with
     * ERROR_EXPANDING and SAVE fail with ERROR_SAVING.
     */
    static void setCurrentPlaylist (Playlist current)
    {
    	currentPlaylist = current;
    }
    // Sends the PLAYLIST_SAVED broadcast for the given file.
    private void broadcastPlaylistSaved (String filename)
    {
    	Intent broadcast = new Intent();
    	
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcast);    	
    }    
    /**
     * Sends the ERROR broadcast with the current status field, so setStatus must be called before
     * this to report the right cause; null filename or id extras are left out.
     */
    private void broadcastError (String filename, String playListId)
    {
    	Intent broadcast = new Intent();
    	
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Reads the field rather than a parameter, so the status stored just before this call is
        // what receivers see.
        broadcast.putExtra(EXTRA_STATUS, status.name());        
        if (filename != null)
        {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playListId != null)
        {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }
    /** 
     * Gets the latest loaded or expanded playlist.
     * 
     * @return The current {@link Playlist}, or null if there is none.
     * 
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    /**
     * Queries the stored status to find out if a playlist is being expanded.
     *  
     * @param context
     * 				A <tt>ContextWrapper</tt> provides access to application-specific resources.
     * 
     * @return A boolean set to true if the stored status is {@link PlaylistStatus#EXPANDING}.
     * 
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Queries the stored status to find out if a playlist is being loaded or expanded.
     *  
     * @param context
     * 				A <tt>ContextWrapper</tt> provides access to application-specific resources.
     * 
     * @return A boolean set to true if there is a playlist being loaded or expanded.
     * 
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	// Reads the stored status once, so both comparisons test the same value.
    	PlaylistStatus status = getStatus(context);
    	    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding (ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    public Audioplayer_1621843279_263d5b3d78_PlaylistManager() {
        // The name given to IntentService names its worker thread; all requests run one after
        // another on it.
        super("Audioplayer_1621843279_263d5b3d78_PlaylistManager");
    }
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Created here rather than in a field initializer because the service context is only
    	// usable after super.onCreate().
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
    	// Cancel the loader unless a save is in progress.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    	{
    		// A running save also uses playlistLoader, so the SAVING check keeps a save from being
    		// cut short by the service stopping.
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Cancel the expansion if we are destroyed while expanding.
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    	{
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    /*	==================================================================================================================
									PRIVATE INTERFACE
	 ==================================================================================================================*/

    // Attempts to load a playlist from a file. If maxAge is positive and the time elapsed since
    // the playlist's reference time is negative or greater than maxAge, the status is set to
    // STALE and nothing is loaded. On success the status is set to FRESH and the playlist is
    // returned. Errors set the status to one of:
    // 
    //		NOT_FOUND		If the playlist file is not found.
    //		ERROR_LOADING	If there was an I/O error reading the playlist.
    //
    // Returns null if no playlist was loaded.
    private Playlist loadPlaylist (String filename, long maxAge)
    {
    	Playlist theLoadedPlaylist = null;
    	
    	// Assigned to the field before reading so that onStartCommand and onDestroy can cancel
    	// this load from another thread.
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	if (playlistLoader != null)
    	{
    		try
    		{
    			long playlistAge;
    			// Taken before the header is read, so the time spent reading does not count
    			// towards the playlist age.
    			long now = System.currentTimeMillis();			
    			    				
    			playlistLoader.readHeader(this, filename);
    			
    			// A cancel during readHeader returns null without changing the status, which
    			// onHandleIntent then reports from its own checks; a failed read is ERROR_LOADING.
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
    			{
    				if (playlistLoader.hasFailed())
    				{
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return theLoadedPlaylist;
    			}
    			
    			// Example: now 1,000,000 and reference time 400,000 gives an age of 600,000; with
    			// maxAge 86,400,000 the playlist is loaded.
    			playlistAge = now - playlistLoader.referenceTime;
    			// A negative age means the reference time lies in the future, which is treated as
    			// stale whenever an age limit is set.
    			if ((maxAge <= 0) || (playlistAge >= 0 && playlistAge <= maxAge))
    			{
    				theLoadedPlaylist = playlistLoader.readPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    			}
    			else 
    			{
    				setStatus(PlaylistStatus.STALE);
    			}
    		}
    		catch (FileNotFoundException e)
    		{
    			// Must precede the IOException handler, since FileNotFoundException is a subclass
    			// of it.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return theLoadedPlaylist;
    }
    private void setStatus (PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
    	// The field and the stored preference are kept in step so in-process and stored readers
    	// agree.
    	putStatusPreference("STATUS", status);
    }
    private void putStatusPreference (String key, PlaylistStatus value)
    {
    	SharedPreferences preferences = getSharedPreferences("com.brivitix.acc.Audioplayer_1621843279_263d5b3d78.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		
    		if (editor != null)
    		{
    			editor.putString(key, value.name());
    			// commit writes synchronously, so the status is stored before any broadcast that
    			// follows is sent.
    			editor.commit();
    		}
    	}
    }
    private void savePlaylist (Playlist playlist, String filename)
    {
		// A null playlist or an empty or null file name skips writing and falls through to
		// ERROR_SAVING.
		if ( playlist != null && filename != null && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
    		
    		// Reuses the loader field, so a cancel arriving now marks the save's loader too;
    		// onDestroy leaves it alone only while the status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null)
    		{
    			try
    			{
    				playlistLoader.writePlaylist(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				
    				broadcastPlaylistSaved(filename);
    				// Returning here is what keeps the error path below from running after a good
    				// save.
    				return;
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
    }
    /**
     * Receiver method for requests to load, expand or save a playlist.
     * 
     * @param intent
     * 				A <tt>Intent</tt> request sent by the <tt>Context.startService</tt> function.	
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Requests that leave out the age extra get a one-day limit; createLoadIntent
            	// always sets 0 for no limit.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            										DateUtils.DAY_IN_MILLIS);
            						
            	if (filename != null && ! "".equals(filename))
            	{
	            	Playlist loadedPlaylist = loadPlaylist(filename, 		// The filename of the playlist file.
	            								// The max age of the playlist file in milliseconds.
	                			maxAge);
					
	            	// Checked after loading so a cancel that arrived during the read is reported
	            	// as CANCELLED_LOADING instead of a load result; the expander check also
	            	// covers a cancel left from an earlier expand.
	            	if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
	            		playlistExpander != null && playlistExpander.isCancelled())
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            		return;
	            	}
	            	if (loadedPlaylist != null)
	            	{
	             		Intent broadcast = new Intent();
	            	
	                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Set before broadcasting so receivers that call getCurrentPlaylist see
	                    // the new playlist.
	                    currentPlaylist = loadedPlaylist;
	                    AudioService.onPlaylistLoaded(loadedPlaylist);
	                	broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	
	                    broadcastManager.sendBroadcast(broadcast);

	                    return;
	            	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
             	// Reached when loading returned null, with status STALE, NOT_FOUND or ERROR_LOADING.
             	Intent broadcast = new Intent();
            	
             	broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
            	broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
            	String playListId = null;
            	
            	if (currentPlaylist != null)
            	{
            		playListId = currentPlaylist.id;
            		// A missing extra gives resource id 0, and getStringArray(0) throws
            		// Resources.NotFoundException, which is not caught here.
            		int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
              		int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
              		int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
              		int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
              		String filename = intent.getStringExtra(EXTRA_FILENAME);
              		boolean saveAfterExpanding = false;
              		    
              		// A null file name passes this test, so saveAfterExpanding may be true with no
              		// file name; savePlaylist then reports ERROR_SAVING.
              		if (! "".equals(filename))
              		{
              			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
              		}
              		if (cancelled)
              		{
              			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              			broadcastError(null, currentPlaylist.id);
              			return;
              		}
            		else if (currentPlaylist != null)
            		{
	            		Resources res = getResources();
	            		
	            		if (res != null)
	            		{
		            		// Create an expander for the current playlist and fill it from the
		            		// resource arrays.
		            		playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		            		if (playlistExpander != null)
		            		{
		            	    	String[] files = res.getStringArray(fileResId);
		            	    	String[] titles = res.getStringArray(titleResId);
		            	    	String[] descriptions = res.getStringArray(descrResId);
		            	    	String[] trackTypes = res.getStringArray(typeResId);
		            	    		
		            	    	playlistExpander.creator = currentPlaylist.creator;
		            	    	playlistExpander.category = currentPlaylist.category;
		            	    	playlistExpander.description = currentPlaylist.description;
		            	    	playlistExpander.coverArt = currentPlaylist.coverArt;
		           	    	
		            	    	// All four arrays are passed together; keeping their entries in
		            	    	// the same order per track is left to the resources.
		            	    	expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
		            	    								.build();
		            		}
	            		}
            		}
            		// Report a cancellation that arrived while expanding.
            		if (playlistExpander != null && playlistExpander.isCancelled())
            		{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playListId);
                		return;            			
            		}

            		if (expandedPlaylist != null)
            		{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            	 	
	            	 	Intent broadcast = new Intent();
	            	
	                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Replaced before the id extra is read, so the broadcast carries the
	            		// expanded playlist's id.
	            		currentPlaylist = expandedPlaylist;
	                	broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	                	
	                    broadcastManager.sendBroadcast(broadcast);
	                    
	                	if (saveAfterExpanding)
	                	{
	                		// Runs after the EXPANDED broadcast, so receivers may see EXPANDED and
	                		// then SAVED or ERROR.
	                		savePlaylist(currentPlaylist, filename);           		
	                	}
            		}
            		else
            		{
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playListId);
            		}
             	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again when its inputs are valid; setting it here marks
            	// the request as in progress before the inputs are checked.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }
    @Override
    public int onStartCommand (Intent intent, int flags, int startID)
    {
    	if (intent != null)
    	{
    		if (ACTION_CANCEL.equals(intent.getAction()))
    		{
    	    	// Runs on the main thread while onHandleIntent may be busy on the worker thread,
    	    	// which is why cancelled and the worker fields are volatile.
    	    	cancelled = true;
    	    	
    	    	if (playlistLoader != null)
    	    	{
    	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	if (playlistExpander != null)
    	    	{
    	    		playlistExpander.cancel();
    	    	}
    	    	// stopSelf leads to onDestroy, which also cancels running loaders and expanders.
    	    	stopSelf();
    		}
    	}
       	// The cancel intent is still queued for onHandleIntent, where ACTION_CANCEL does nothing.
       	return super.onStartCommand(intent, flags, startID);
    }
}
