/*
 * Runnable that shows dialog 2 for an item without fetched info: it removes dialog 3, clears the
 * owner's info, and sets only the title and path, leaving the other fields blank before marking
 * the info ready.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_d94589c204_ShowItemDialogTask
	implements Runnable
{

	final Audioplayer_1621843279_4d7fe0b45c owner;
	final AudioItem item;
	
	Audioplayer_1621843279_d94589c204_ShowItemDialogTask( final Audioplayer_1621843279_4d7fe0b45c player, final AudioItem item )
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );

		owner.clearInfo();

		// Unlike the info callback, refreshViews runs here before the fields are set, not after.
		owner.refreshViews();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		owner.updateInfoDialog();
		owner.trackInfoReady = true;
		owner.showDialog( 2 );
	}
}
