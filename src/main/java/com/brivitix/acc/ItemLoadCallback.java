/*
 * Load callback bound to one audio item; it records some messages on the activity and forwards the
 * load result with that item.
 */
package com.brivitix.acc;

final class ItemLoadCallback implements LoadCallbacks.LoadCallback {
  final Audioplayer_1621843279_4d7fe0b45c activity;
  final AudioItem item;
  
  ItemLoadCallback(Audioplayer_1621843279_4d7fe0b45c activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Messages with any other code are dropped, leaving the activity's errorMessage as it was.
   */
  @Override
  public final void onMessage(String message, int code) {
    // Keep the message for the error codes -3 and -1
    if (code == -3 || code == -1)
      activity.errorMessage = message;
  }
  
  @Override
  public final void onLoadResult(LoadResult loadresult) {
    activity.onAudioItemLoaded(item, loadresult);
  }
}
