package com.brivitix.acc;

final class ItemTrackListener implements TrackLoader.LoadCallback {
    final Audioplayer_1621843279_fa6b58f63a activity;
    final AudioItem item;

    ItemTrackListener(Audioplayer_1621843279_fa6b58f63a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1621843279_fa6b58f63a.access$3300(activity, item, loadResult);
    }

    @Override
    public final void onFailed(String error, int type) {
        // Only failure types -3 and -1 record the error text. Any other type is dropped silently.
        if (type == -3 || type == -1) {
            activity.trackLoadError = error;
        }
    }
}
