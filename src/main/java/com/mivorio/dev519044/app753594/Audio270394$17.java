package com.mivorio.dev519044.app753594;

/**
 * Fills the info fields from the track info, or with empty strings when it is null, then swaps
 * dialog 3 for dialog 2.
 */
final class Audio270394$17 implements TrackInfoListener {

    Audio270394$17(Audio270394 audio270394, AudioItem audioitem) {
        this.activity = audio270394;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoTask();
        activity.infoTitle = item.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.refreshTrackInfoFields();
        // Marked loaded before updateControls so the controls reflect the loaded state.
        activity.trackInfoLoaded = true;
        activity.updateControls();
        activity.showDialog(2);
    }

    private Audio270394 activity;
    private AudioItem item;
}
