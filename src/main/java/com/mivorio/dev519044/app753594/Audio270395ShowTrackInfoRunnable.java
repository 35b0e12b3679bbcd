package com.mivorio.dev519044.app753594;

/**
 * Runnable to show the streamed track info.
 * <p/>
 * This can only be initialised with a link to the parent
 * {@link Audio270395 Activity} and one to the streamed
 * {@link AudioItem track item}.
 */
final class Audio270395ShowTrackInfoRunnable implements Runnable {
    final Audio270395 owner;
    final AudioItem item;


    Audio270395ShowTrackInfoRunnable(Audio270395 theActivity, AudioItem track) {
        owner = theActivity;
        item = track;
    }


    @Override
    public final void run() {
        // Make sure that the wait dialog is gone.
        owner.removeDialog(3);
        // The lookup task has finished, so it is forgotten.
        owner.currentInfoTask = null;
        // Unlike the listener, no artist, album or year is known here, so these are always
        // cleared.
        owner.pendingTrackItem = null;
        // The current streamed track title now becomes the local one.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // The current description of the stream becomes the new description.
        owner.trackInfoDescription = item.description;
        // The track info view starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        // Set before showing the dialog so the activity knows the track info view is active.
        owner.showingTrackInfo = true;
        // Finally show the dialog.
        owner.showDialog(2);
    }
}
