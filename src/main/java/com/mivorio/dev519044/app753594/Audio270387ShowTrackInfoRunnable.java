package com.mivorio.dev519044.app753594;

/**
 * Shows dialog 2 for an item with only its title and description, leaving every fetched field
 * blank.
 */
final class Audio270387ShowTrackInfoRunnable implements Runnable {
  final Audio270387 this$0;
  final AudioItem val$item;
  
  Audio270387ShowTrackInfoRunnable(Audio270387 parent, AudioItem item) {
    this$0 = parent;
    val$item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.currentTask = null;
    this$0.pendingItem = null;
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
