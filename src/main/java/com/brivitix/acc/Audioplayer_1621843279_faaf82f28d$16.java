package com.brivitix.acc;

/**
 * Forwards ID3v1 results for one item to the activity.
 */
final class Audioplayer_1621843279_faaf82f28d$16 implements Id3v1Reader.Listener {
	final Audioplayer_1621843279_faaf82f28d this$0;
	final AudioItem item;

	Audioplayer_1621843279_faaf82f28d$16(
			Audioplayer_1621843279_faaf82f28d activity,
			AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onId3v1TagRead(Id3v1Tag id3v1Tag) {
		Audioplayer_1621843279_faaf82f28d.access$3300(this$0, item, id3v1Tag);
	}

	@Override
	public final void onId3v1Message(String message, int code) {
		// Only codes -3 and -1 are recorded as the track info error. Other messages are ignored.
		if ((code == -3) || (code == -1)) {
			this$0.trackInfoError = message;
		}
	}
}
