/*
 * Forwards the load result for one audio item to the owner player. Of the messages it receives, it
 * keeps only those with codes -3 and -1, as the owner's errorMessage.
 */
package com.brivitix.acc;

final class Audioplayer_1621843279_ebd2cc30e4_ItemLoadCallback
        implements LoadCallbacks.LoadCallback
{

    final Audioplayer_1621843279_4d7fe0b45c owner;
    final AudioItem item;

    Audioplayer_1621843279_ebd2cc30e4_ItemLoadCallback(Audioplayer_1621843279_4d7fe0b45c player, AudioItem item)
    {
        owner = player;
        this.item = item;
    }

    @Override
    public final void onLoadResult(LoadResult result)
    {
        owner.onAudioItemLoaded(item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Messages with other codes are dropped, and a later message with one of these codes
        // overwrites the earlier text.
        if (code == -3 || code == -1)
        {
            owner.errorMessage = message;
        }
    }
}
