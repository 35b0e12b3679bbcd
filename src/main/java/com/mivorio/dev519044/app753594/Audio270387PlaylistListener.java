package com.mivorio.dev519044.app753594;

/**
 * Hands the outcome of a playlist fetch for one item back to the owning screen.
 */
final class Audio270387PlaylistListener implements PlaylistFetcher.PlaylistListener {
  final Audio270387 this$0;
  final AudioItem val$item;
  
  Audio270387PlaylistListener(Audio270387 parent, AudioItem item) {
    this$0 = parent;
    val$item = item;
  }
  
  @Override
  public final void onPlaylistLoaded(PlaylistNode node) {
    Audio270387.access$3300(this$0, val$item, node);
  }
  
  @Override
  public final void onPlaylistError(String filename, int errCode) {
    // Only codes -3 and -1 record the failed filename; every other error code is dropped.
    switch (errCode) {
      case -3:
      case -1:
        this$0.failedFilename = filename;
        break;
    }
  }
}
