package com.brivitix.acc;

final class ItemInfoCallback implements InfoCallback {
  final Audioplayer_1621843279_b507b3dcd5 activity;
  final AudioItem item;
  
  ItemInfoCallback(Audioplayer_1621843279_b507b3dcd5 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackInfo trackinfo) {
    // Replaces dialog 3 with dialog 2 once info has arrived.
    activity.removeDialog(3);
    Audioplayer_1621843279_b507b3dcd5.onInfoLoaded(activity);
    activity.itemTitle = item.title;
    if (trackinfo != null) {
      activity.infoArtist = trackinfo.artist;
      activity.infoAlbum = trackinfo.album;
      activity.infoGenre = trackinfo.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    // The year is always cleared, because TrackInfo supplies no year here.
    activity.infoYear = "";
    activity.itemUrl = item.url;
    Audioplayer_1621843279_b507b3dcd5.updateTrackInfo(activity);
    activity.showInfo = true;
    Audioplayer_1621843279_b507b3dcd5.prepareTrackDialog(activity);
    activity.showDialog(2);
  }
}
