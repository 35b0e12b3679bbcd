package com.mivorio.dev519044.app753594;

/**
 * Fills the info fields for one item from fetched track data, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio270387TrackInfoCallback implements TrackInfoCallback {
  final Audio270387 this$0;
  final AudioItem val$item;
  
  Audio270387TrackInfoCallback(Audio270387 parent, AudioItem item) {
    this$0 = parent;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this$0.removeDialog(3);
    Audio270387.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if (info != null) {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoYear = info.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audio270387.access$5100(this$0);
    this$0.infoDialogShown = true;
    Audio270387.access$5500(this$0);
    this$0.showDialog(2);
  }
}
