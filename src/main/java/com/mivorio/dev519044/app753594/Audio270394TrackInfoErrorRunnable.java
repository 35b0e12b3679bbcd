/*
 * Error path for a track-info request. Unlike the success paths, it leaves trackInfoTask and
 * pendingItem as they are and only tells the user that the request failed.
 */
package com.mivorio.dev519044.app753594;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast.
 */
final class Audio270394TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(Audio270394.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio270394TrackInfoErrorRunnable(Audio270394 activity) {
        this.activity = activity;
    }

    private Audio270394 activity;
}
