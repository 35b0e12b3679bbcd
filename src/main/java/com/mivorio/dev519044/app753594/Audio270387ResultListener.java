package com.mivorio.dev519044.app753594;

/**
 * Hands the outcome of a stream status fetch for one item back to the owning screen.
 */
final class Audio270387ResultListener implements StreamStatusTask.Listener {
  final Audio270387 activity;
  final AudioItem item;
  
  /**
   * One listener per request: the item is fixed here and is handed back with the result.
   */
  Audio270387ResultListener(Audio270387 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStatusLoaded(LoadResult result) {
    activity.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String text, int errCode) {
    // Only codes -3 and -1 record the failed text; every other error code is dropped.
    switch (errCode) {
      case -3:
      case -1:
        // Overwrites any earlier text, so only the latest -3 or -1 message is kept.
        activity.lastHtml = text;
        break;
    }
  }
}
