package com.mivorio.dev519044.app753594;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which it closes. The listener is
 * called once on the main thread (with nulls when the file cannot be read), never after cancel.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoTask.Listener listener;
    private String title, artist, album, year;

    AssetMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException ignored) {
                // Nothing more is read from either.
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        listener.onTrackInfoLoaded(title, artist, album, year);
    }
}
