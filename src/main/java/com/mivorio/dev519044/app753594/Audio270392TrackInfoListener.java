/*
 * Shows fetched TrackInfo in Audio270392's track info dialog for one AudioItem: artist, album and
 * year come from the result, while title and description come from the item.
 */
package com.mivorio.dev519044.app753594;

final class Audio270392TrackInfoListener implements TrackInfoListener {
    Audio270392TrackInfoListener(final Audio270392 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(Audio270392.DIALOG_PROGRESS_ID);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank, so the item's
        // title and description appear on their own.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending item is cleared and the scroll position reset to 0 before the dialog is
        // requested, so no earlier item's state carries over.
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(Audio270392.DIALOG_TRACK_INFO_ID);
    }
    
    final Audio270392 audio;
    final AudioItem item;
}
