package com.brivitix.acc;

/**
 * Fallback used when no tag is available. It shows the title and description only, with every tag
 * field blank.
 */
final class Audioplayer_1621843279_faaf82f28d$18 implements Runnable {
	final Audioplayer_1621843279_4d7fe0b45c this$0;
	final AudioItem item;

	Audioplayer_1621843279_faaf82f28d$18(
			Audioplayer_1621843279_4d7fe0b45c activity,
			AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearInfo();
		this$0.refreshViews();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		this$0.updateInfoDialog();
		// The ready flag is set after all fields, the same as in the tag-read path.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
