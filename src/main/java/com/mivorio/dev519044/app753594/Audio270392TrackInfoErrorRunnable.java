/*
 * Removes Audio270392's progress dialog and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev519044.app753594;

import android.widget.Toast;

final class Audio270392TrackInfoErrorRunnable implements Runnable {
    Audio270392TrackInfoErrorRunnable(final Audio270392 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(Audio270392.DIALOG_PROGRESS_ID);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio270392 audio;
}
