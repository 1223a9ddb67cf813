/*
 * Receives the track info for one audio item and fills the owner player's track fields from it,
 * using blanks when the info is null. It then updates the info dialog, marks the info ready,
 * refreshes the views and shows dialog 2.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_ebd2cc30e4_ItemInfoCallback
        implements InfoCallback
{

    final Audioplayer_1621843279_4d7fe0b45c owner;
    final AudioItem item;

    Audioplayer_1621843279_ebd2cc30e4_ItemInfoCallback(Audioplayer_1621843279_4d7fe0b45c player, AudioItem item)
    {
        owner = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearInfo();
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with only the item's title and path filled in.
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateInfoDialog();
        // Set after updateInfoDialog and before refreshViews, so the refreshed views see the info
        // as ready.
        owner.trackInfoReady = true;
        owner.refreshViews();
        owner.showDialog(2);
    }
}
