package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps the MediaPlayer of one track: opens an asset (the playlist folder + the item's path), a
 * file or a URL and prepares it asynchronously; the service gets the player's callbacks.
 */
class AudioPlayer {

    enum Command { SEEK_TO }

    private final MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean live;

    AudioPlayer(final AudioService service) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Set before the service is told, so getPosition and getDuration already answer
                // inside onPrepared.
                prepared = true;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    void open(Context context, AudioItem item, String folder) throws IOException {
        live = item.type.isLiveStream();
        if (item.isAsset()) {
            // A null or empty folder makes the path relative to the assets root.
            final String assetPath = (folder != null && !"".equals(folder))
                    ? folder + "/" + item.path
                    : item.path;
            final AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
            try {
                // The offset and length are needed because an asset can be a slice of a larger
                // file.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            }
        } else {
            mediaPlayer.setDataSource(item.path);
        }
        // Returns at once; playback starts from the service's onPrepared.
        mediaPlayer.prepareAsync();
    }

    /** Seeking needs a prepared track of known length; live streams have none. */
    boolean isSupported(Command command) {
        return prepared && !live && mediaPlayer.getDuration() > 0;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void release() {
        // Cleared first, so position and duration report -1 once released.
        prepared = false;
        mediaPlayer.release();
    }

    /** In ms, -1 until prepared. */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms, -1 until prepared or when unknown. */
    int getDuration() {
        final int duration = prepared ? mediaPlayer.getDuration() : -1;
        return (duration > 0) ? duration : -1;
    }
}
