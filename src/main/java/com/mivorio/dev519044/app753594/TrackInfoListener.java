package com.mivorio.dev519044.app753594;

/** Receives a track's tags; info is null when none could be read. */
interface TrackInfoListener {
    /**
     * Check info for null before reading any of its fields.
     */
    void onTrackInfo(TrackInfo info);
}
