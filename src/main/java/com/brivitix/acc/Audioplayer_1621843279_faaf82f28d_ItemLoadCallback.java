/*
 * Passes the result of an item load to the activity, and stores the message as the activity's
 * error message for some codes.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_faaf82f28d_ItemLoadCallback implements LoadCallbacks.LoadCallback {
	final Audioplayer_1621843279_4d7fe0b45c activity;
	final AudioItem item;

	Audioplayer_1621843279_faaf82f28d_ItemLoadCallback(
			Audioplayer_1621843279_4d7fe0b45c activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult id3v1Tag) {
		activity.onAudioItemLoaded(item, id3v1Tag);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 store the message, and any other code is ignored.
		if ((code == -3) || (code == -1)) {
			activity.errorMessage = message;
		}
	}
}
