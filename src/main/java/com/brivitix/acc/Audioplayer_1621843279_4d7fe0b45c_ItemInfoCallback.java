/*
 * Takes the track metadata for one audio item and copies it, with that item's title and path, into
 * the player's track fields. It then updates the info dialog, marks the track info as ready,
 * refreshes the views and shows dialog 2.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_4d7fe0b45c_ItemInfoCallback implements InfoCallback
{
    Audioplayer_1621843279_4d7fe0b45c_ItemInfoCallback(Audioplayer_1621843279_4d7fe0b45c audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
	/** Fills the track info fields and shows the track info dialog. */
    @Override
    public final void onTrackInfo(TrackInfo info)
	{
    	outer.removeDialog(3);
    	outer.clearInfo();
        outer.trackTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings.
        if ( info != null )
        {
	        outer.trackArtist = info.artist;
	        outer.trackAlbum = info.album; 
	        outer.trackYear = info.year;
        }
        else
        {
        	outer.trackArtist = "";
 	        outer.trackAlbum = ""; 
 	        outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.updateInfoDialog();
        outer.trackInfoReady = true;
        outer.refreshViews();
        outer.showDialog(2);
     }
    final Audioplayer_1621843279_4d7fe0b45c outer;
    final AudioItem item;
}
