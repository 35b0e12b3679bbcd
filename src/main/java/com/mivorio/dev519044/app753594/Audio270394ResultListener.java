/*
 * Forwards the result of a StreamStatusTask for one item to the Audio270394 activity. A loaded
 * status goes to onTrackInfoLoaded with that item. For error codes -1 and -3 the error text is
 * stored in lastBadHtml, and all other codes are ignored.
 */
package com.mivorio.dev519044.app753594;

final class Audio270394ResultListener implements StreamStatusTask.Listener {

    Audio270394ResultListener(Audio270394 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String text, int code) {
        switch (code) {
        default:
            break;

        case -3: 
        case -1: 
            activity.lastBadHtml = text;
            break;
        }
    }

    @Override
    public final void onStatusLoaded(LoadResult result) {
        activity.onTrackInfoLoaded(item, result);
    }

    private Audio270394 activity;
    private AudioItem item;
}
