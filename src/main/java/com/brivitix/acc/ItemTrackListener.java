/*
 * Passes each load result for its item to the activity's onAudioItemLoaded, and stores a message
 * as the activity's errorMessage only when its type is -3 or -1, ignoring any other type.
 */
package com.brivitix.acc;

final class ItemTrackListener implements LoadCallbacks.LoadCallback {
    final Audioplayer_1621843279_4d7fe0b45c activity;
    final AudioItem item;

    ItemTrackListener(Audioplayer_1621843279_4d7fe0b45c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        activity.onAudioItemLoaded(item, loadResult);
    }

    @Override
    public final void onMessage(String error, int type) {
        if (type == -3 || type == -1) {
            activity.errorMessage = error;
        }
    }
}
