/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package com.brivitix.acc;

import android.widget.Toast;

final class InfoErrorTask implements Runnable {
  final Audioplayer_1621843279_4d7fe0b45c activity;
  
  InfoErrorTask(Audioplayer_1621843279_4d7fe0b45c activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
