package com.mivorio.dev519044.app753594;

import android.os.AsyncTask;

/** A background lookup of a track's info; the screens keep the running one to cancel it. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /** Receives a track's tags; any value may be null (missing tag, or the lookup failed). */
    interface Listener {
        /**
         * The title comes as its own argument because TrackInfo has no title field.
         */
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }
}
