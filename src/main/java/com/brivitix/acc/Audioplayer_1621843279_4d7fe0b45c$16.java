package com.brivitix.acc;

final class Audioplayer_1621843279_4d7fe0b45c$16 implements com.brivitix.acc.LoadCallbacks.LoadCallback
{
    Audioplayer_1621843279_4d7fe0b45c$16(Audioplayer_1621843279_4d7fe0b45c audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
    @Override
    public final void onLoadResult(com.brivitix.acc.LoadResult result)
    {
        // Passes the item captured at construction, so the result is matched to the item that
        // started the load.
        outer.onAudioItemLoaded(item, result);
    }
    @Override
    public final void onMessage(java.lang.String s, int i)
    {
        // Only codes -3 and -1 keep the message.
        if(i == -3 || i == -1)
            outer.errorMessage = s;
    }
    final Audioplayer_1621843279_4d7fe0b45c outer;
    final AudioItem item;
}
