package com.brivitix.acc;

final class Audioplayer_1621843279_4d7fe0b45c$19 implements java.lang.Runnable
{
	Audioplayer_1621843279_4d7fe0b45c$19(Audioplayer_1621843279_4d7fe0b45c audioplayer)
    {
        outer = audioplayer;
    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The value 1 is the length argument of makeText.
        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
    final Audioplayer_1621843279_4d7fe0b45c outer;
}
