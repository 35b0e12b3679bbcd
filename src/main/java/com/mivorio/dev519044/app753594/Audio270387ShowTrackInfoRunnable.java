/*
 * Runnable that closes the metadata dialog and opens the track-info dialog filled only from the
 * AudioItem. It blanks artist, album, year and shoutcast, and clears the pending item, running
 * task and scroll position.
 */
package com.mivorio.dev519044.app753594;

final class Audio270387ShowTrackInfoRunnable implements Runnable {
  final Audio270387 activity;
  final AudioItem item;
  
  Audio270387ShowTrackInfoRunnable(Audio270387 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(Audio270387.DIALOG_ID_METADATA);
    activity.currentTask = null;
    activity.pendingItem = null;
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio270387.DIALOG_ID_TRACK_INFO);
  }
}
