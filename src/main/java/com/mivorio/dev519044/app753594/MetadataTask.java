package com.mivorio.dev519044.app753594;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever from the source the subclass sets. The listener
 * is called once on the main thread (with nulls when the file cannot be read), never after cancel.
 */
abstract class MetadataTask<P> extends TrackInfoTask<P> {

    private final TrackInfoTask.Listener listener;
    private String title, artist, album, year;

    MetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected Void doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened throws here; the catch then leaves all four tags
            // null.
            setDataSource(retriever, params[0]);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Released on every path, so the retriever is freed even after a failure.
                retriever.release();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // The fields were set in doInBackground, and AsyncTask makes them visible here; a tag the
        // file lacks arrives as null.
        listener.onTrackInfoLoaded(title, artist, album, year);
    }
}
