package com.brivitix.acc;

/**
 * Fallback that shows dialog 2 with only the item's title and path, every other track field blank.
 */
final class Audioplayer_1621843279_d94589c204$18
	implements Runnable
{

	final Audioplayer_1621843279_d94589c204 owner;
	final AudioItem item;
	
	Audioplayer_1621843279_d94589c204$18( final Audioplayer_1621843279_d94589c204 player, final AudioItem item )
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );

		Audioplayer_1621843279_d94589c204.access$5300( owner );

		// Unlike the callback in $17, access$5500 runs here before the fields are set, not after.
		Audioplayer_1621843279_d94589c204.access$5500( owner );
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		Audioplayer_1621843279_d94589c204.access$5100( owner );
		owner.trackInfoRequested = true;
		owner.showDialog( 2 );
	}
}
