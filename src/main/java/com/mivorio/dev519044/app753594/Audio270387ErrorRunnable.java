/*
 * Runnable that closes the activity's metadata dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev519044.app753594;

import android.widget.Toast;

final class Audio270387ErrorRunnable implements Runnable {
  final Audio270387 activity;
  
  Audio270387ErrorRunnable(Audio270387 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(Audio270387.DIALOG_ID_METADATA);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
