package com.brivitix.acc;

/**
 * Fills the track-info fields from an ID3 tag. A null tag gives empty artist, album and year.
 */
final class Audioplayer_1621843279_faaf82f28d$17 implements Id3TagListener {
	final Audioplayer_1621843279_faaf82f28d this$0;
	final AudioItem item;

	Audioplayer_1621843279_faaf82f28d$17(
			Audioplayer_1621843279_faaf82f28d activity,
			AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onId3TagRead(Id3Tag id3Tag) {
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		this$0.removeDialog(3);
		Audioplayer_1621843279_faaf82f28d.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		if (id3Tag != null) {
			this$0.trackInfoArtist = id3Tag.artist;
			this$0.trackInfoAlbum = id3Tag.album;
			this$0.trackInfoYear = id3Tag.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = item.description;
		Audioplayer_1621843279_faaf82f28d.access$5100(this$0);
		// The ready flag is set only after every field has been assigned.
		this$0.trackInfoReady = true;
		Audioplayer_1621843279_faaf82f28d.access$5500(this$0);
		this$0.showDialog(2);
	}
}
