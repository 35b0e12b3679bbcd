package com.mivorio.dev519044.app753594;

/**
 * Fallback that shows dialog 2 with only the item title and url, all other info fields blank.
 */
final class Audio270394$18 implements Runnable {

    Audio270394$18(Audio270394 audio270394, AudioItem audioitem) {
        this.activity = audio270394;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoTask();
        activity.updateControls();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.refreshTrackInfoFields();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }

    private Audio270394 activity;
    private AudioItem item;
}
