package com.mivorio.dev519044.app753594;

import android.content.Context;

/** Player preferences; the app has one player type. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The context is ignored, and every caller gets STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
