package com.brivitix.acc;

/**
 * Load callback that passes the result back to the player for the item it was made for.
 */
final class Audioplayer_1621843279_d94589c204$16
	implements AudioItemLoader.LoadCallback
{

	final Audioplayer_1621843279_d94589c204 owner;
	final AudioItem item;

	Audioplayer_1621843279_d94589c204$16( final Audioplayer_1621843279_d94589c204 player, 
		final AudioItem item )
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void onLoaded( final LoadResult loadResult )
	{
		Audioplayer_1621843279_d94589c204.access$3300( owner, item, loadResult );
	}

	@Override
	public final void onStatus( final String callingPackage, final int accessType )
	{
		// Only codes -3 and -1 are remembered
		if ( accessType == -3 || 
			 accessType == -1 )
		{
			owner.callingPackage = callingPackage;
		}
	}
	
}
