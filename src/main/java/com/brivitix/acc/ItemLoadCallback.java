package com.brivitix.acc;

final class ItemLoadCallback implements LoadCallbacks.LoadCallback {
  final Audioplayer_1621843279_b507b3dcd5 activity;
  final AudioItem item;
  
  ItemLoadCallback(Audioplayer_1621843279_b507b3dcd5 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onProgress(String s, int code) {
    // Keep the message for the error codes -3 and -1
    if (code == -3 || code == -1)
      activity.errorMessage = s;
  }
  
  @Override
  public final void onLoaded(LoadResult loadresult) {
    Audioplayer_1621843279_b507b3dcd5.handleLoadResult(activity, item, loadresult);
  }
}
