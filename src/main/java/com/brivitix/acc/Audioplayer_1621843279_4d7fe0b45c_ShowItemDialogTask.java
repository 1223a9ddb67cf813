/*
 * Shows the track info dialog for one audio item using only its title and path, with artist,
 * album, year and comment left empty, so it needs no TrackInfo.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_4d7fe0b45c_ShowItemDialogTask implements Runnable
{
    Audioplayer_1621843279_4d7fe0b45c_ShowItemDialogTask(Audioplayer_1621843279_4d7fe0b45c audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearInfo();
        // The views are refreshed here before the track fields are filled, whereas the info
        // callback refreshes them afterwards.
        outer.refreshViews();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = ""; 
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.updateInfoDialog();
        outer.trackInfoReady = true;
        outer.showDialog(2);
     }
    final Audioplayer_1621843279_4d7fe0b45c outer;
    final AudioItem item;
}
