/*
 * Closes dialog 3 and resets and refreshes the activity's info display. It then fills the track
 * fields from the item's title and path, blanks artist, album, year and comment, marks the info
 * ready and opens dialog 2.
 */
package com.brivitix.acc;

final class ItemInfoRunnable implements Runnable {
    final Audioplayer_1621843279_4d7fe0b45c activity;
    final AudioItem item;

    ItemInfoRunnable(Audioplayer_1621843279_4d7fe0b45c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearInfo();
        activity.refreshViews();
        activity.trackTitle = item.title;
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
