package com.brivitix.acc;

/**
 * Fallback used when no tag is available. It shows the title and description only, with every tag
 * field blank.
 */
final class Audioplayer_1621843279_faaf82f28d$18 implements Runnable {
	final Audioplayer_1621843279_faaf82f28d this$0;
	final AudioItem item;

	Audioplayer_1621843279_faaf82f28d$18(
			Audioplayer_1621843279_faaf82f28d activity,
			AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1621843279_faaf82f28d.access$5300(this$0);
		Audioplayer_1621843279_faaf82f28d.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = item.description;
		Audioplayer_1621843279_faaf82f28d.access$5100(this$0);
		// The ready flag is set after all fields, the same as in the tag-read path.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
