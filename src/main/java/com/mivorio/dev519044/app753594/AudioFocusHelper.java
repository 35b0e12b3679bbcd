package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for an AudioService (true = granted), and pauses it when
 * another app takes the focus.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * API 26+ form; abandonFocus must be given the same request object.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Pre-API-26 form; this helper is the listener, and abandonFocus() passes it again.
     */
    boolean requestFocus(int focusGain) {
        return audioManager.requestAudioFocus(this, service.getStreamType(), focusGain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocusState = AudioService.AudioFocusState.FOCUSED;
        } else {
            // A permanent loss ends the focus; a transient one (ducking included) keeps the request.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                service.audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
            }
            // Every loss pauses through pause(false), which keeps the focus request; a later GAIN
            // only sets the state and does not resume playback.
            service.pauseIfPlaying();
        }
    }
}
