package com.mivorio.dev519044.app753594;

/**
 * Hands the outcome of a playlist fetch for one item back to the owning screen.
 */
final class Audio270387PlaylistListener implements StreamStatusTask.Listener {
  final Audio270387 this$0;
  final AudioItem val$item;
  
  Audio270387PlaylistListener(Audio270387 parent, AudioItem item) {
    this$0 = parent;
    val$item = item;
  }
  
  @Override
  public final void onStatusLoaded(LoadResult node) {
    this$0.showTrackInfo(val$item, node);
  }
  
  @Override
  public final void onError(String filename, int errCode) {
    // Only codes -3 and -1 record the failed filename; every other error code is dropped.
    switch (errCode) {
      case -3:
      case -1:
        this$0.lastHtml = filename;
        break;
    }
  }
}
