package com.mivorio.dev519044.app753594;

/**
 * Listener that shows the details of the current audio track in the
 * parent {@link Audio270395} activity once its track info has been loaded.
 */
final class Audio270395TrackInfoListener implements TrackInfoListener {
    final Audio270395 owner;
    final AudioItem item;


    Audio270395TrackInfoListener(Audio270395 theActivity, AudioItem track) {
        owner = theActivity;
        item = track;
    }


    /* Implements the TrackInfo listener. */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Make sure that the wait dialog is gone.
        owner.removeDialog(3);
        // The lookup task has finished, so it is forgotten.
        owner.currentInfoTask = null;
        // The current streamed track title now becomes the local one.
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // Without loaded info the fields become empty rather than keeping the previous track's
            // values.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, even when info was loaded.
        owner.trackInfoShoutcast = "";
        // The current description of the stream becomes the new description.
        owner.trackInfoDescription = item.description;
        // The track info view starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        // Show the dialog with the updated information.
        owner.showingTrackInfo = true;
        // No lookup is pending any more.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
