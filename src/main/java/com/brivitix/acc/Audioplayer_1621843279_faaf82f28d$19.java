package com.brivitix.acc;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a long toast. No track-info fields are changed.
 */
final class Audioplayer_1621843279_faaf82f28d$19 implements Runnable {
	final Audioplayer_1621843279_4d7fe0b45c this$0;

	Audioplayer_1621843279_faaf82f28d$19(
			Audioplayer_1621843279_4d7fe0b45c activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
