package com.brivitix.acc;

final class ItemInfoRunnable implements Runnable {
    final Audioplayer_1621843279_fa6b58f63a activity;
    final AudioItem item;

    ItemInfoRunnable(Audioplayer_1621843279_fa6b58f63a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1621843279_fa6b58f63a.access$5300(activity);
        Audioplayer_1621843279_fa6b58f63a.access$5500(activity);
        activity.infoTitle = item.title;
        // This path has no track info, so only the item's title and location are filled in. Every
        // other info field is cleared before dialog 2 is shown.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoDetails = "";
        activity.infoLocation = item.location;
        Audioplayer_1621843279_fa6b58f63a.access$5100(activity);
        activity.itemInfoReady = true;
        activity.showDialog(2);
    }
}
