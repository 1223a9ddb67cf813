/*
 * Passes the load result for one audio item to the player's onAudioItemLoaded, paired with the
 * item given at construction, and stores selected status messages on the player.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_4d7fe0b45c_ItemLoadCallback implements LoadCallbacks.LoadCallback
{
    Audioplayer_1621843279_4d7fe0b45c_ItemLoadCallback(Audioplayer_1621843279_4d7fe0b45c audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
    @Override
    public final void onLoadResult(LoadResult result)
    {
        outer.onAudioItemLoaded(item, result);
    }
    /**
     * Messages with any other code are dropped, so errorMessage keeps its previous value.
     */
    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 keep the message.
        if(code == -3 || code == -1)
            outer.errorMessage = message;
    }
    final Audioplayer_1621843279_4d7fe0b45c outer;
    final AudioItem item;
}
