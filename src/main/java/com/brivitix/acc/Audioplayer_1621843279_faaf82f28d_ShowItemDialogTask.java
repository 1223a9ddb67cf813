/*
 * Shows the info dialog for a track with no local file, with only title and path filled and the
 * tag fields blank.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_faaf82f28d_ShowItemDialogTask implements Runnable {
	final Audioplayer_1621843279_4d7fe0b45c activity;
	final AudioItem item;

	Audioplayer_1621843279_faaf82f28d_ShowItemDialogTask(
			Audioplayer_1621843279_4d7fe0b45c activity,
			AudioItem item) {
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
		// The message is set before showDialog because an info dialog built earlier is shown again
		// as it is.
		activity.updateInfoDialog();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
