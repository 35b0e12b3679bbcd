package com.mivorio.dev519044.app753594;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
class RemoteMetadataTask extends MetadataTask<String> {

    RemoteMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The header map is empty, so a remote URL is requested with no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
