package com.brivitix.acc;

final class ItemInfoCallback implements InfoCallback {
    final Audioplayer_1621843279_fa6b58f63a activity;
    final AudioItem item;

    ItemInfoCallback(Audioplayer_1621843279_fa6b58f63a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        // The dialog with id 3 is removed before dialog 2 is shown with the gathered details.
        activity.removeDialog(3);
        Audioplayer_1621843279_fa6b58f63a.access$5300(activity);
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoComment = info.comment;
        } else {
            // With no track info, artist, album and comment are cleared. This stops values from an
            // earlier item appearing in the dialog.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoComment = "";
        }
        activity.infoDetails = "";
        activity.infoLocation = item.location;
        Audioplayer_1621843279_fa6b58f63a.access$5100(activity);
        // itemInfoReady is set before dialog 2 is shown, so the dialog sees the new fields.
        activity.itemInfoReady = true;
        Audioplayer_1621843279_fa6b58f63a.access$5500(activity);
        activity.showDialog(2);
    }
}
