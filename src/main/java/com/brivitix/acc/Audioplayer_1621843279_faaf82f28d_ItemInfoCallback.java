/*
 * Shows a decoded track tag on the UI thread: removes dialog 3, fills the activity's track fields
 * from the item and the tag, refreshes the grid and shows dialog 2.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_faaf82f28d_ItemInfoCallback implements InfoCallback {
	final Audioplayer_1621843279_4d7fe0b45c activity;
	final AudioItem item;

	Audioplayer_1621843279_faaf82f28d_ItemInfoCallback(
			Audioplayer_1621843279_4d7fe0b45c activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo id3Tag) {
		activity.removeDialog(3);
		activity.clearInfo();
		activity.trackTitle = item.title;
		// A null tag leaves artist, album and year blank; the comment is always blank.
		if (id3Tag != null) {
			activity.trackArtist = id3Tag.artist;
			activity.trackAlbum = id3Tag.album;
			activity.trackYear = id3Tag.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.updateInfoDialog();
		activity.trackInfoReady = true;
		activity.refreshViews();
		activity.showDialog(2);
	}
}
