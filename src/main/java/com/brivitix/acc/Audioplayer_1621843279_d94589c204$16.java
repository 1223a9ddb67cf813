package com.brivitix.acc;

/**
 * Load callback that passes the result back to the player for the item it was made for.
 */
final class Audioplayer_1621843279_d94589c204$16
	implements LoadCallbacks.LoadCallback
{

	final Audioplayer_1621843279_4d7fe0b45c owner;
	final AudioItem item;

	Audioplayer_1621843279_d94589c204$16( final Audioplayer_1621843279_4d7fe0b45c player, 
		final AudioItem item )
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void onLoadResult( final LoadResult loadResult )
	{
		owner.onAudioItemLoaded( item, loadResult );
	}

	@Override
	public final void onMessage( final String callingPackage, final int accessType )
	{
		// Only codes -3 and -1 are remembered
		if ( accessType == -3 || 
			 accessType == -1 )
		{
			owner.errorMessage = callingPackage;
		}
	}
	
}
