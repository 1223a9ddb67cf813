/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.brivitix.acc;

import android.widget.Toast;

final class Audioplayer_1621843279_d94589c204_InfoErrorTask
	implements Runnable
{

	final Audioplayer_1621843279_4d7fe0b45c owner;

	Audioplayer_1621843279_d94589c204_InfoErrorTask( final Audioplayer_1621843279_4d7fe0b45c player )
	{
		owner = player;
	}

	@Override
	final public void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
