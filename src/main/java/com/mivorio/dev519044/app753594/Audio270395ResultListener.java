package com.mivorio.dev519044.app753594;

/**
 * Result listener that passes loaded stream info to the parent
 * {@link Audio270395} activity.
 */
final class Audio270395ResultListener implements StreamStatusTask.Listener {
    final Audio270395 owner;
    final AudioItem item;


    Audio270395ResultListener(Audio270395 theActivity, AudioItem track) {
        owner = theActivity;
        item = track;
    }


    /* Implements result listener. */
    @Override
    public final void onStatusLoaded(LoadResult result) {
        // Passes stream tags for this track back to the activity.
        owner.showTrackInfo(item, result);
    }


    /* Implements result listener. */
    @Override
    public final void onError(String failureText, int failureCode) {
        // Failure codes -3 and -1 carry returned page text as failureText; it is kept for the
        // activity, while other codes are ignored.
        if (failureCode == -3 || failureCode == -1) {
            owner.lastBadHtml = failureText;
        }
    }
}
