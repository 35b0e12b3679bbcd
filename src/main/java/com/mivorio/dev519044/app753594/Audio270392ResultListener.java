/*
 * Receives the StreamStatusTask result for one AudioItem and passes it to
 * Audio270392.showTrackInfo. For error codes -3 and -1 it keeps the error text in lastBadHtml; all
 * other codes are ignored.
 */
package com.mivorio.dev519044.app753594;

final class Audio270392ResultListener implements StreamStatusTask.Listener {
    Audio270392ResultListener(final Audio270392 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onStatusLoaded(final LoadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String text, final int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = text;
        }
    }
    
    final Audio270392 audio;
    final AudioItem item;
}
