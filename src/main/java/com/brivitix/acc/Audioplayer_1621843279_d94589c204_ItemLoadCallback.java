/*
 * Load callback bound to one audio item; results go to the owner's onAudioItemLoaded with that
 * item, and selected messages overwrite the owner's errorMessage.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_d94589c204_ItemLoadCallback
	implements LoadCallbacks.LoadCallback
{

	final Audioplayer_1621843279_4d7fe0b45c owner;
	final AudioItem item;

	Audioplayer_1621843279_d94589c204_ItemLoadCallback( final Audioplayer_1621843279_4d7fe0b45c player, 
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
	public final void onMessage( final String message, final int code )
	{
		// Only codes -3 and -1 are remembered
		if ( code == -3 || 
			 code == -1 )
		{
			owner.errorMessage = message;
		}
	}
	
}
