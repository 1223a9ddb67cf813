package com.brivitix.acc;

/**
 * Fills the track-info fields from an ID3 tag. A null tag gives empty artist, album and year.
 */
final class Audioplayer_1621843279_faaf82f28d$17 implements InfoCallback {
	final Audioplayer_1621843279_4d7fe0b45c this$0;
	final AudioItem item;

	Audioplayer_1621843279_faaf82f28d$17(
			Audioplayer_1621843279_4d7fe0b45c activity,
			AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo id3Tag) {
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		this$0.removeDialog(3);
		this$0.clearInfo();
		this$0.trackTitle = item.title;
		if (id3Tag != null) {
			this$0.trackArtist = id3Tag.artist;
			this$0.trackAlbum = id3Tag.album;
			this$0.trackYear = id3Tag.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		this$0.updateInfoDialog();
		// The ready flag is set only after every field has been assigned.
		this$0.trackInfoReady = true;
		this$0.refreshViews();
		this$0.showDialog(2);
	}
}
