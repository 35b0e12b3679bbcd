package com.mivorio.dev519044.app753594;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset through its file descriptor, which it closes. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        try {
            // The offset and length are needed because an asset can be a slice of a larger file;
            // the whole descriptor would read other data.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The retriever keeps its own copy of the descriptor, so it is closed at once.
            try {
                fd.close();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
        }
    }
}
