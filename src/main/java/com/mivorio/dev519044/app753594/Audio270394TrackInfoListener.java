package com.mivorio.dev519044.app753594;

/**
 * Fills the info fields from the track info, or with empty strings when it is null, then swaps
 * the progress dialog for the info dialog.
 */
final class Audio270394TrackInfoListener implements TrackInfoListener {

    Audio270394TrackInfoListener(Audio270394 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closed first so the progress and info dialogs are never shown together.
        activity.removeDialog(Audio270394.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so an earlier track's values never show.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared; title and description come from the item, not from info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Marked as showing before the info dialog is shown.
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(Audio270394.TRACK_INFO_DIALOG_ID);
    }

    private Audio270394 activity;
    private AudioItem item;
}
