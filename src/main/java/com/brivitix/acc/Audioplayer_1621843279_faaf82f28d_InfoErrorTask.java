/*
 * Posted to the UI thread when a track's info cannot be read; it removes the loading dialog 3 and
 * shows a long error toast.
 */
package com.brivitix.acc;

import android.widget.Toast;

final class Audioplayer_1621843279_faaf82f28d_InfoErrorTask implements Runnable {
	final Audioplayer_1621843279_4d7fe0b45c activity;

	Audioplayer_1621843279_faaf82f28d_InfoErrorTask(
			Audioplayer_1621843279_4d7fe0b45c activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
