package com.mivorio.dev519044.app753594;

/**
 * The status of a SHOUTcast v1 stream, as its /7.html page gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class LoadResult {

    /**
     * Zero counts and an empty song; status 0 reads as no source connected.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** STREAMSTATUS: 1 when the source is connected, 0 when not. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String currentSong;

    /**
     * The parameters follow the field order of the /7.html line.
     */
    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null song becomes "", so getCurrentSong never returns null.
        this.currentSong = currentSong != null ? currentSong : "";
    }

    /** The one shared "no status" result; callers compare against it by identity. */
    static LoadResult empty() {
        return EMPTY;
    }

    /** The SONGTITLE field, "" when there is none. */
    String getCurrentSong() {
        return currentSong;
    }
}
