/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent's action choosing the branch in onHandleIntent. Progress is kept as a
 * PlaylistStatus in private SharedPreferences, so loadStatus and the is* helpers can read it
 * without a running service. Outcomes go out as local broadcasts that carry the filename, playlist
 * id or status name. A loaded or expanded playlist is stored in a static field, read and written
 * through getCurrentPlaylist and setCurrentPlaylist, and handed to AudioService. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the service and cancels the active
 * loader or expander.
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

public class Audioplayer_1621843279_b507b3dcd5_PlaylistManager extends IntentService
{

	/**
	 * Preference key under which the current status name is stored.
	 */
	private static final String STATUS = "STATUS";
	static final String FILENAME = "com.brivitix.acc.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.brivitix.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Default used only when a load intent has no max-age extra; createLoadIntent always puts 0,
	 * which turns the age check off.
	 */
	private static final long MAX_AGE_DEFAULT_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final String PLAYLIST_ID = "com.brivitix.acc.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file shared by saveStatus on the worker thread and loadStatus in any caller's
	 * context.
	 */
	private static final String SHARED_PREFS_ID = "com.brivitix.acc.Audioplayer_1621843279_b507b3dcd5.PlaylistManager";
	private static final String ACTION_PREFIX = 
		"com.brivitix.acc.Audioplayer_1621843279_b507b3dcd5.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.brivitix.acc.PlaylistManager.extra.";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_CODE = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it outlives a single service instance and can be read by callers without the
	 * service; load and expand replace it on success.
	 */
	private static Playlist mCurrentPlaylist = null;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean mCancelled;
	/**
	 * Last status set; broadcastError and the not-loaded broadcast read it, so the status must be
	 * set before those are sent.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds whichever loader the latest load or save created, so onDestroy and onStartCommand
	 * cancel that one.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;

	private LocalBroadcastManager mBroadcaster;

	/**
	 * Creates an intent that starts this service to load a {@link Playlist} from
	 * the given file. If the service is already performing a task this action
	 * will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// A max age of 0 makes loadPlaylist skip the staleness test, so a cached file is accepted
		// however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, 
			context, Audioplayer_1621843279_b507b3dcd5_PlaylistManager.class);
		intent.putExtra( FILENAME, filename );
		intent.putExtra( MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when there are no preferences or no stored key; otherwise valueOf turns the
	 * name written by saveStatus back into the enum constant.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper aContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aContext.getSharedPreferences( SHARED_PREFS_ID, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains( STATUS ) )
			{
				String statusStr = prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() );
				status = PlaylistStatus.valueOf( statusStr );
			}
		}

		return status;
	}
	
	/**
	 * The field is updated first and then persisted with a synchronous commit, so other readers
	 * see the new status once this returns.
	 */
	private void setStatus( final PlaylistStatus newStatus )
	{
		mStatus = newStatus;
		saveStatus( STATUS, newStatus );
	}

	/**
	 * Returns null on a missing file, a failure, a cancel or staleness, and leaves the reason in
	 * the status. The do/while(false) lets each break jump to the end. Example: with a max age of
	 * 86,400,000 ms and a reference time 90,000,000 ms before now, ageMillis exceeds the limit and
	 * the status becomes STALE. A reference time in the future gives a negative age, which is also
	 * STALE.
	 */
	private Playlist loadPlaylist
		(
		final String aFileName, 
		final long aMaxAgeMillis
		)
	{
		Playlist playlist = null;

		mLoader = new Playlist.PlaylistLoader();

		if (mLoader != null)
		{
			try
			{
				// Now is read once, before the header, and the age is measured from it.
				long millis = System.currentTimeMillis();
				mLoader.readHeader( this, aFileName );
				do
				{
					// Failure records ERROR_LOADING. A cancel leaves LOADING in place, and
					// onHandleIntent then sees the loader's cancelled flag.
					if ( mLoader.isCancelled() || mLoader.hasFailed() )
					{
						if ( mLoader.hasFailed() )
						{
							setStatus( PlaylistStatus.ERROR_LOADING );
						}
						break;
					}

					long ageMillis = millis - mLoader.referenceTime;
					if ( aMaxAgeMillis > 0 &&
						 ( ageMillis < 0 || ageMillis > aMaxAgeMillis ) )
					{
						setStatus( PlaylistStatus.STALE );
						break;
					}

					playlist = mLoader.readPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
				}
				while ( false );
			}
			catch ( final FileNotFoundException e )
			{
				// This handler must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes from SAVING to SAVED with a saved broadcast, or to
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if ( playlist == null || filename == null || filename.equals( "" ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		// SAVING is set before writing, so onDestroy leaves this loader alone while it writes.
		setStatus( PlaylistStatus.SAVING );
		
		mLoader = new Playlist.PlaylistLoader( playlist );
		if (mLoader == null)
		{
			return;
		}
		
		try 
		{
			mLoader.writePlaylist( this, filename );

			setStatus( PlaylistStatus.SAVED );
			
			broadcastPlaylistSaved( filename );
		} 
		catch ( final IOException e ) 
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}

	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers in this process.
	 */
	private void broadcastPlaylistSaved( final String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( FILENAME, filename );
		mBroadcaster.sendBroadcast( intent );
	}

	/**
	 * The status code comes from mStatus, so callers set the status first. The filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError( final String filename, final String playlistID )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( STATUS_CODE, mStatus.name() );
		if ( filename != null )
		{
			intent.putExtra( FILENAME, filename );
		}
		if ( playlistID != null )
		{
			intent.putExtra( PLAYLIST_ID, playlistID );
		}
		mBroadcaster.sendBroadcast( intent );
	}

	static Playlist getCurrentPlaylist()
	{
		return mCurrentPlaylist;
	}

	static void setCurrentPlaylist( final Playlist newPlaylist )
	{
		mCurrentPlaylist = newPlaylist;
	}

	/**
	 * These read the persisted status, which stays at the last value written until another task
	 * writes a new one. isLoading and isSaving both also count EXPANDING.
	 */
	static boolean isExpanding( final ContextWrapper context )
	{
		return loadStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading( final ContextWrapper context )
	{
		PlaylistStatus stat = loadStatus( context );
		return ( stat == PlaylistStatus.LOADING ||
				 stat == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSaving( final ContextWrapper context )
	{
		PlaylistStatus stat = loadStatus( context );
		return ( stat == PlaylistStatus.SAVING ||
				 stat == PlaylistStatus.EXPANDING );
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Stores the enum's name under the given key; commit is synchronous and its result is ignored.
	 */
	private void saveStatus( final String str, final PlaylistStatus value )
	{
		SharedPreferences prefs = this.getSharedPreferences( SHARED_PREFS_ID, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if ( prefsEdit != null )
			{
				prefsEdit.putString( str, value.name() );
				prefsEdit.commit();
			}
		}
	}

	public Audioplayer_1621843279_b507b3dcd5_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1621843279_b507b3dcd5_PlaylistManager");
	}

	@Override
    public void onCreate()
	{
		super.onCreate();
		
		// The broadcast helpers depend on this, and onCreate runs before any intent is handled.
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Skips the loader while a save is in progress. Otherwise a pending or running loader is
		// marked CANCELLED, and any running or pending expander is cancelled whatever the status.
		if ( mStatus != PlaylistStatus.SAVING )
		{
			if ( mLoader != null )
			{
				if ( mLoader.isPending() || mLoader.isRunning() )
				{
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if ( mExpander != null )
		{
			if ( mExpander.isRunning() || mExpander.isPending() )
			{
				mExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent( final Intent intent )
    {
    	// Running on a background thread
    	if (intent != null)
    	{
    		final String action = intent.getAction();

    		if ( ACTION_LOAD.equals( action ) )
    		{
    			// LOADING is persisted before validation, so isLoading reports true for the whole
    			// attempt.
    			setStatus( PlaylistStatus.LOADING );

    			final String filename = intent.getStringExtra( FILENAME );
    			final long millis = intent.getLongExtra( MAX_AGE_MILLISECS,
    				MAX_AGE_DEFAULT_MILLISECS );

    			if ( filename == null || filename.equals( "" ) )
    			{
    				setStatus( PlaylistStatus.ERROR_LOADING );
    				broadcastError( filename, null );
    				return;
    			}

    			// Load a cached playlist
    			Playlist playlist = loadPlaylist( filename, millis );
    			// The cancel check comes before the success check, so a cancel wins even when a
    			// playlist was returned.
    			if ( mCancelled || 
    				 ( mLoader != null && mLoader.isCancelled() ) ||
    				 ( mExpander != null && mExpander.isCancelled() ) )
    			{
    				setStatus( PlaylistStatus.CANCELLED_LOADING );
    				broadcastError( filename, null );
    				return;
    			}

    			if ( playlist != null )
    			{
    				if ( playlist != null )
    				{
    					Intent bcIntent = new Intent();
    					bcIntent.setAction( BROADCAST_PLAYLIST_LOADED );
    					bcIntent.addCategory( Intent.CATEGORY_DEFAULT );
    					// The static playlist is set before AudioService and the receivers are
    					// told, so anyone calling getCurrentPlaylist sees the new one.
    					mCurrentPlaylist = playlist;
    					AudioService.onPlaylistLoaded( playlist );
    					bcIntent.putExtra( FILENAME, filename );
    					bcIntent.putExtra( PLAYLIST_ID, playlist.id );
    					mBroadcaster.sendBroadcast( bcIntent );
    				}
    			}
    			else 
    			{
    				// The status code is whatever loadPlaylist left, such as NOT_FOUND, STALE or
    				// ERROR_LOADING.
    				Intent bcIntent = new Intent();
    				bcIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
    				bcIntent.addCategory( Intent.CATEGORY_DEFAULT );
    				bcIntent.putExtra( STATUS_CODE, mStatus.name() );
    				bcIntent.putExtra( FILENAME, filename );
    				mBroadcaster.sendBroadcast( bcIntent );
    			}
    		}
    		else if ( ACTION_EXPAND.equals( action ) )
    		{
    			// Expansion builds a new playlist from the current one's id, name and metadata,
    			// plus four resource string arrays passed by id; a missing id extra reads as 0.
    			setStatus( PlaylistStatus.EXPANDING );

    			Playlist currentPlaylist = mCurrentPlaylist;
    			if ( currentPlaylist == null )
    			{
    				setStatus( PlaylistStatus.ERROR_EXPANDING );
    				broadcastError( null, null );
    				return;
    			}
    			// The id is captured before the loop for the later error broadcasts.
    			String currentPlaylistID = currentPlaylist.id;

    			final int filesResID = intent.getIntExtra( FILES_RES_ID, 0 );
    			final int titlesResID = intent.getIntExtra( TITLES_RES_ID, 0 );
    			final int descriptionsResID = 
    				intent.getIntExtra( DESCRIPTIONS_RES_ID, 0 );
    			final int trackTypesResID = 
    				intent.getIntExtra( TRACK_TYPES_RES_ID, 0 );

    			String fileName = intent.getStringExtra( FILENAME );
    			// "".equals(null) is false, so a null filename with the flag set still gives
    			// shouldSave true, and savePlaylist then records ERROR_SAVING.
    			boolean shouldSave = 
    				!"".equals( fileName ) && 
    				intent.getBooleanExtra( SAVE_AFTER_EXPANDING, false );

    			Playlist expandedPlaylist = null;
    			// Any break leaves expandedPlaylist null, which ends in ERROR_EXPANDING below.
    			do
    			{
    				if ( mCancelled )
    				{
    					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    					broadcastError( null, currentPlaylist.id );
    					return;
    				}
    				if ( currentPlaylist == null )
    				{
    					break;
    				}

    				Resources resources = getResources();
    				if ( resources == null )
    				{
    					break;
    				}

    				mExpander = 
    					new Playlist.PlaylistExpander( 
    						currentPlaylist.id, 
    						currentPlaylist.name );
    				if (mExpander == null)
    				{
    					break;
    				}

    				String[] fileNames 
    					= resources.getStringArray( filesResID );
    				String[] titleArray 
    					= resources.getStringArray( titlesResID );
    				String[] descriptionArray 
    					= resources.getStringArray( descriptionsResID );
    				String[] trackTypeArray 
    					= resources.getStringArray( trackTypesResID );

    				mExpander.creator = currentPlaylist.creator;
    				mExpander.category = currentPlaylist.category;
    				mExpander.description = currentPlaylist.description;
    				mExpander.coverArt = currentPlaylist.coverArt;
    				expandedPlaylist = 
    					mExpander.expand( fileNames, titleArray, 
    						descriptionArray, trackTypeArray ).build();
    			}
    			while ( false );

    			// An expander cancelled during expand() is reported as cancelled rather than as an
    			// error.
    			if ( mExpander != null && mExpander.isCancelled() )
    			{
    				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    				broadcastError( null, currentPlaylistID );
    				return;
    			}

    			if ( expandedPlaylist != null )
    			{
    				setStatus( PlaylistStatus.EXPANDED );

    				AudioService.onPlaylistExpanded( expandedPlaylist );

    				if ( expandedPlaylist != null )
    				{
    					Intent bcIntent = new Intent();
    					bcIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
    					bcIntent.addCategory( Intent.CATEGORY_DEFAULT ); 
    					// The expanded playlist replaces the current one before the broadcast is
    					// sent.
    					mCurrentPlaylist = expandedPlaylist;
    					bcIntent.putExtra( PLAYLIST_ID, 
    						expandedPlaylist.id );
    					mBroadcaster.sendBroadcast( bcIntent );
    				}

    				// The save runs after the expanded broadcast, moving the status from EXPANDED
    				// to SAVING and then to SAVED or ERROR_SAVING.
    				if ( shouldSave )
    				{
    					savePlaylist( expandedPlaylist, fileName );
    				}
    			}
    			else 
    			{
    				setStatus( PlaylistStatus.ERROR_EXPANDING );
    				broadcastError( null, currentPlaylistID );
    			}
    		}
    		else if ( ACTION_SAVE.equals( action ) )
    		{
    			setStatus( PlaylistStatus.SAVING );

    			// Saves the static current playlist; if none is set, savePlaylist records
    			// ERROR_SAVING.
    			final Playlist playlist = mCurrentPlaylist;
    			final String filename = intent.getStringExtra( FILENAME );

    			savePlaylist( playlist, filename );
    		}
    		else if ( ACTION_CANCEL.equals( action ) )
    		{
    			// Cancelling is handled in onStartCommand
    		}

    	}
    }

    @Override
	public int onStartCommand (final Intent intent, 
							   final int flags, 
							   final int startId)
    {
    	// Runs on the main thread for each intent before it is queued, so a cancel reaches the
    	// task already running. The cancel intent still goes to super and later hits the empty
    	// branch in onHandleIntent.
    	if ( intent != null )
    	{
	    	if ( ACTION_CANCEL.equals( intent.getAction() ) )
	    	{   
	    		mCancelled = true;
	    		if ( mLoader != null )
	    		{
	    			mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if ( mExpander != null )
	    		{
	    			mExpander.cancel();
	    		}
	    		// Stopping the service leads to onDestroy, which repeats the cancellation checks.
	    		stopSelf();
	    	}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

}
