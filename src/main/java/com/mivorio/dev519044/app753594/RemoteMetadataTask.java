package com.mivorio.dev519044.app753594;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL. The listener is called once on the main thread
 * (with nulls when the file cannot be read), never after cancel.
 */
class RemoteMetadataTask extends TrackInfoTask<String> {

    private final TrackInfoTask.Listener listener;
    private String title, artist, album, year;

    RemoteMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        listener.onTrackInfoLoaded(title, artist, album, year);
    }
}
