package com.mivorio.dev519044.app753594;

/**
 * Metadata callback bound to one activity and item; error messages are stored on the activity,
 * results forwarded with the item.
 */
final class Audio270394ResultListener implements StreamStatusTask.Listener {

    Audio270394ResultListener(Audio270394 audio270394, AudioItem audioitem) {
        this.activity = audio270394;
        this.item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
        default:
            break;

        // Only codes -3 and -1 are kept as the last error message; all other codes are ignored.
        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onStatusLoaded(LoadResult loadresult) {
        activity.onTrackInfoLoaded(item, loadresult);
    }

    private Audio270394 activity;
    private AudioItem item;
}
