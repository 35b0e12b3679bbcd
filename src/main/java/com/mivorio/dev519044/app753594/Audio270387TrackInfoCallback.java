/*
 * Listener that takes looked-up track info for an AudioItem, fills the activity's track fields and
 * opens the track-info dialog. Title and description always come from the item, and the running
 * task, pending item and scroll position are reset.
 */
package com.mivorio.dev519044.app753594;

final class Audio270387TrackInfoCallback implements TrackInfoListener {
  final Audio270387 activity;
  final AudioItem item;
  
  Audio270387TrackInfoCallback(Audio270387 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    activity.removeDialog(Audio270387.DIALOG_ID_METADATA);
    activity.currentTask = null;
    activity.trackTitle = item.title;
    // A null info still opens the dialog, with artist, album and year blanked rather than left
    // over from an earlier track.
    if (info != null) {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackYear = info.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(Audio270387.DIALOG_ID_TRACK_INFO);
  }
}
