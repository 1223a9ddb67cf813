package com.brivitix.acc;

/**
 * Track info callback: closes dialog 3, fills the player's track fields from the item and the
 * returned info, then shows dialog 2.
 */
final class Audioplayer_1621843279_d94589c204$17
	implements InfoCallback
{

	final Audioplayer_1621843279_d94589c204 owner;
	final AudioItem item;
	
	Audioplayer_1621843279_d94589c204$17( final Audioplayer_1621843279_d94589c204 player, final AudioItem item )
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		owner.removeDialog( 3 );

		Audioplayer_1621843279_d94589c204.access$5300( owner );

		owner.trackTitle = item.title;

		// Null info leaves artist, album and genre empty rather than keeping the previous track's
		// values.
		if ( trackInfo != null )
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}

		owner.trackComment = "";
		owner.trackPath = item.path;
		Audioplayer_1621843279_d94589c204.access$5100( owner );
		owner.trackInfoRequested = true;
		Audioplayer_1621843279_d94589c204.access$5500( owner );
		owner.showDialog( 2 );
	}
}
