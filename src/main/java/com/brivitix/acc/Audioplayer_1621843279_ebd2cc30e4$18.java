package com.brivitix.acc;

/**
 * Fallback when track info is unavailable: shows dialog 2 with only the title and filename filled
 * in.
 */
final class Audioplayer_1621843279_ebd2cc30e4$18
        implements Runnable
{

    final Audioplayer_1621843279_ebd2cc30e4 owner;
    final AudioItem item;

    Audioplayer_1621843279_ebd2cc30e4$18(Audioplayer_1621843279_ebd2cc30e4 player, AudioItem item)
    {
        owner = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so it does not stay open beneath dialog 2.
        owner.removeDialog(3);
        Audioplayer_1621843279_ebd2cc30e4.access$5300(owner);
        Audioplayer_1621843279_ebd2cc30e4.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackFilename = item.filename;
        Audioplayer_1621843279_ebd2cc30e4.access$5100(owner);
        owner.trackInfoRequested = true;
        owner.showDialog(2);
    }
}
