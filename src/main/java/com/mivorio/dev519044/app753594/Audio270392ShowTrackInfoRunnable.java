/*
 * Shows Audio270392's track info dialog for one AudioItem using only the item's title and
 * description, with artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev519044.app753594;

final class Audio270392ShowTrackInfoRunnable implements Runnable {
    Audio270392ShowTrackInfoRunnable(final Audio270392 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The progress dialog is removed and the task and pending item are cleared first; all
        // fields are set before the dialog is requested, with the scroll position reset to 0.
        this.audio.removeDialog(Audio270392.DIALOG_PROGRESS_ID);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio270392.DIALOG_TRACK_INFO_ID);
    }
    
    final Audio270392 audio;
    final AudioItem item;
}
