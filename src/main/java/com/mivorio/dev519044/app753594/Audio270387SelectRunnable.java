package com.mivorio.dev519044.app753594;

/**
 * Shows dialog 2 for an item with only its title and description, leaving every fetched field
 * blank.
 */
final class Audio270387SelectRunnable implements Runnable {
  final Audio270387 this$0;
  final AudioItem val$item;
  
  Audio270387SelectRunnable(Audio270387 parent, AudioItem item) {
    this$0 = parent;
    val$item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio270387.access$5300(this$0);
    Audio270387.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audio270387.access$5100(this$0);
    this$0.infoDialogShown = true;
    this$0.showDialog(2);
  }
}
