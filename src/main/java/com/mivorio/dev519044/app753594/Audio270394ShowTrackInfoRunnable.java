/*
 * Drops the track-info progress dialog, clears the pending task and item, then opens the info
 * dialog built from the item alone. showingTrackInfo is set before showDialog runs, and the scroll
 * position is reset to 0, so the dialog opens at its top.
 */
package com.mivorio.dev519044.app753594;

/**
 * Fallback that shows the info dialog with only the item title and description, other fields blank.
 */
final class Audio270394ShowTrackInfoRunnable implements Runnable {

    Audio270394ShowTrackInfoRunnable(Audio270394 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio270394.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio270394.TRACK_INFO_DIALOG_ID);
    }

    private Audio270394 activity;
    private AudioItem item;
}
