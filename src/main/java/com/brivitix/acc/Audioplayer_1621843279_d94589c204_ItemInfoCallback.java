/*
 * Callback bound to one item: when track info arrives it removes dialog 3, resets the owner's
 * track fields from the item and the info, marks the info ready, refreshes views and shows dialog
 * 2.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_d94589c204_ItemInfoCallback
	implements InfoCallback
{

	final Audioplayer_1621843279_4d7fe0b45c owner;
	final AudioItem item;
	
	Audioplayer_1621843279_d94589c204_ItemInfoCallback( final Audioplayer_1621843279_4d7fe0b45c player, final AudioItem item )
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		owner.removeDialog( 3 );

		owner.clearInfo();

		owner.trackTitle = item.title;

		// Null info leaves artist, album and year empty rather than keeping the previous track's
		// values.
		if ( trackInfo != null )
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		// The comment is always blank here; only artist, album and year are taken from the info.
		owner.trackComment = "";
		owner.trackPath = item.path;
		owner.updateInfoDialog();
		owner.trackInfoReady = true;
		owner.refreshViews();
		owner.showDialog( 2 );
	}
}
