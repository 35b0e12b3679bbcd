package com.mivorio.dev519044.app753594;

/** A track's tags as the track-info helpers read them. */
class TrackInfo {
    /**
     * Fields that are never set stay null, so a reader must allow for a missing tag.
     */
    String artist;
    String album;
    String year;
}
