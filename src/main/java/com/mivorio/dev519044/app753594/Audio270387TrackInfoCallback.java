package com.mivorio.dev519044.app753594;

/**
 * Fills the info fields for one item from fetched track data, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio270387TrackInfoCallback implements TrackInfoListener {
  final Audio270387 this$0;
  final AudioItem val$item;
  
  Audio270387TrackInfoCallback(Audio270387 parent, AudioItem item) {
    this$0 = parent;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this$0.removeDialog(3);
    this$0.currentTask = null;
    this$0.trackTitle = val$item.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if (info != null) {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackYear = info.year;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingItem = null;
    this$0.showDialog(2);
  }
}
