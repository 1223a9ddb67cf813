/*
 * Runnable that shows the owner's dialog 2 for an item without looking up its track info. It
 * removes dialog 3, clears and refreshes, then fills in the title and path with blank artist,
 * album, year and comment.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_ebd2cc30e4_ShowItemDialogTask
        implements Runnable
{

    final Audioplayer_1621843279_4d7fe0b45c owner;
    final AudioItem item;

    Audioplayer_1621843279_ebd2cc30e4_ShowItemDialogTask(Audioplayer_1621843279_4d7fe0b45c player, AudioItem item)
    {
        owner = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearInfo();
        // Unlike the info callback, views are refreshed before the fields are set and are not
        // refreshed again after trackInfoReady becomes true.
        owner.refreshViews();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateInfoDialog();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
