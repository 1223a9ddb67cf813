/*
 * Runs on the UI thread after a failed tag load: removes the loading dialog 3, so it is built anew
 * next time, and shows a long error toast.
 */
package com.brivitix.acc;

import android.widget.Toast;

final class Audioplayer_1621843279_4d7fe0b45c_InfoErrorTask implements Runnable
{
	Audioplayer_1621843279_4d7fe0b45c_InfoErrorTask(Audioplayer_1621843279_4d7fe0b45c audioplayer)
    {
        outer = audioplayer;
    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audioplayer_1621843279_4d7fe0b45c outer;
}
