package com.mivorio.dev519044.app753594;

final class Audio270392$18 implements Runnable {
    Audio270392$18(final Audio270392 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This fallback fills only the title and description from the item and blanks every other
        // field before showing dialog 2.
        this.audio.removeDialog(3);
        Audio270392.access$5300(this.audio);
        Audio270392.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio270392.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
    
    final Audio270392 audio;
    final AudioItem item;
}
