package com.brivitix.acc;

/**
 * Shows the track dialog with title and URL only, the same fields ItemInfoCallback shows when no
 * track info is available.
 */
final class ShowItemDialogTask implements Runnable {
  final Audioplayer_1621843279_b507b3dcd5 activity;
  final AudioItem item;
  
  ShowItemDialogTask(Audioplayer_1621843279_b507b3dcd5 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audioplayer_1621843279_b507b3dcd5.onInfoLoaded(activity);
    // Unlike ItemInfoCallback, prepareTrackDialog runs here before the fields are set.
    Audioplayer_1621843279_b507b3dcd5.prepareTrackDialog(activity);
    activity.itemTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoYear = "";
    activity.itemUrl = item.url;
    Audioplayer_1621843279_b507b3dcd5.updateTrackInfo(activity);
    activity.showInfo = true;
    activity.showDialog(2);
  }
}
