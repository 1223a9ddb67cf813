/*
 * Runnable that opens dialog 2 for an item with only its title and path set, after removing dialog
 * 3.
 */
package com.brivitix.acc;

final class ShowItemDialogTask implements Runnable {
  final Audioplayer_1621843279_4d7fe0b45c activity;
  final AudioItem item;
  
  ShowItemDialogTask(Audioplayer_1621843279_4d7fe0b45c activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearInfo();
    // Unlike ItemInfoCallback, refreshViews runs here before the fields are set.
    activity.refreshViews();
    activity.trackTitle = item.title;
    // The other fields are blanked so values left from an earlier item cannot appear in the
    // dialog.
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackPath = item.path;
    activity.updateInfoDialog();
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
