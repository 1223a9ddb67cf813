package com.brivitix.acc;

final class ItemInfoCallback implements InfoCallback {
  final Audioplayer_1621843279_4d7fe0b45c activity;
  final AudioItem item;
  
  ItemInfoCallback(Audioplayer_1621843279_4d7fe0b45c activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Replaces dialog 3 with dialog 2 once info has arrived.
    // The dialog with id 3 is removed before dialog 2 is shown with the gathered details.
    activity.removeDialog(3);
    activity.clearInfo();
    activity.trackTitle = item.title;
    if (trackinfo != null) {
      activity.trackArtist = trackinfo.artist;
      activity.trackAlbum = trackinfo.album;
      activity.trackYear = trackinfo.year;
    } else {
      // With no track info, artist, album and year are cleared. This stops values from an
      // earlier item appearing in the dialog.
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    // The comment is always cleared, because TrackInfo supplies no comment.
    activity.trackComment = "";
    activity.trackPath = item.path;
    activity.updateInfoDialog();
    // trackInfoReady is set before dialog 2 is shown, so the dialog sees the new fields.
    activity.trackInfoReady = true;
    activity.refreshViews();
    activity.showDialog(2);
  }
}
