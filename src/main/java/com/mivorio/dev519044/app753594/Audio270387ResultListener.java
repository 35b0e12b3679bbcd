package com.mivorio.dev519044.app753594;

/**
 * Hands the outcome of a stream status fetch for one item back to the owning screen.
 */
final class Audio270387ResultListener implements StreamStatusTask.Listener {
  final Audio270387 this$0;
  final AudioItem val$item;
  
  Audio270387ResultListener(Audio270387 parent, AudioItem item) {
    this$0 = parent;
    val$item = item;
  }
  
  @Override
  public final void onStatusLoaded(LoadResult result) {
    this$0.showTrackInfo(val$item, result);
  }
  
  @Override
  public final void onError(String text, int errCode) {
    // Only codes -3 and -1 record the failed text; every other error code is dropped.
    switch (errCode) {
      case -3:
      case -1:
        this$0.lastHtml = text;
        break;
    }
  }
}
