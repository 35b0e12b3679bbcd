package com.mivorio.dev519044.app753594;

import android.widget.Toast;

/**
 * Runnable to display an error message when track information cannot be retrieved.
 * <p/>
 * This can only be initialised with a link to the parent
 * {@link Audio270395 Activity}.
 */
final class Audio270395TrackInfoErrorRunnable implements Runnable {
    final Audio270395 owner;


    Audio270395TrackInfoErrorRunnable(Audio270395 theActivity) {
        owner = theActivity;
    }


    @Override
    public final void run() {
        // Make sure that the wait dialog is gone and
        // display an error message.
        owner.removeDialog(3);
        // Uses the activity as the context, so this must run on the main thread while the activity
        // exists.
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
