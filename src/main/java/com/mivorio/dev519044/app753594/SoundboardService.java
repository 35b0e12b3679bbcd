/*
 * Runs a soundboard on top of AudioService by turning each incoming intent action into one of the
 * inherited playback calls. Once the player is prepared, onPrepared marks the state Playing,
 * updates the notification and starts playback. play restarts a clip that is already playing from
 * position 0. The playback callbacks are left empty. Audio focus is requested as transient with
 * ducking allowed. On Android O and later this goes through one cached AudioFocusRequest; earlier
 * versions use the older duration-based call. audioFocusState stops the service from requesting
 * focus twice or abandoning focus it does not hold.
 */
package com.mivorio.dev519044.app753594;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built lazily by getAudioFocusRequest and then reused, so the request passed when abandoning
	 * focus is the same object that was used to request it.
	 */
	protected AudioFocusRequest audioFocusRequest = null;


	@Override
    public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent can be null here; the service ignores it and asks not to be recreated.
		if (intent == null) {
			return START_NOT_STICKY;
		}

		final String action = intent.getAction();

		// Each action string is compared in turn; an unknown or null action matches nothing and
		// the service just returns.
		if ("com.mivorio.dev519044.app753594.soundboard.action.PLAY".equals(action)) {
			play(intent);
		} else if ("com.mivorio.dev519044.app753594.soundboard.action.PAUSE".equals(action)) {
			pause(true);
		} else if ("com.mivorio.dev519044.app753594.soundboard.action.SKIP".equals(action)) {
			skip();
		} else if ("com.mivorio.dev519044.app753594.soundboard.action.STOP".equals(action)) {
			stop();
		} else if ("com.mivorio.dev519044.app753594.soundboard.action.REWIND".equals(action)) {
			rewind();
		} else if ("com.mivorio.dev519044.app753594.soundboard.action.URL".equals(action)) {
			playUrl(intent);
		} else if ("com.mivorio.dev519044.app753594.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
			pauseIfPlaying();
		} else if ("com.mivorio.dev519044.app753594.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
			playIfPaused(intent);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// further start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
    public void onPrepared(MediaPlayer mediaPlayer) {
		// The state is set to Playing before the notification and startPlaying run, so both see
		// the new state.
		setState(PlayerState.Playing);
		updateNotification(getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
		startPlaying();
	}

	@Override
    final void play(Intent intent) {
		// restart the sound from the beginning if it is already playing
		if (playerState == PlayerState.Playing && player != null && player.isSupported(AudioPlayer.Command.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
    protected final void onPlaybackStart() {
	}

	@Override
    protected final void onPlaybackStop() {
	}

	@Override
    protected final void onPlaybackPause() {
	}

	@Override
    protected final void onPlaybackComplete() {
	}

	@Override
    protected final void onTrackProgress(String name, long progress) {
	}

	@Override
    protected final void onError(String errorMessage) {
	}

	@Override
    public final String getPlayAction() {
		return "com.mivorio.dev519044.app753594.soundboard.action.PLAY";
	}

	@Override
    public final String getPauseAction() {
		return "com.mivorio.dev519044.app753594.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev519044.app753594.soundboard.action.STOP";
	}

	@Override
    public final String getSkipAction() {
		return "com.mivorio.dev519044.app753594.soundboard.action.SKIP";
	}

	@Override
    public final String getRewindAction() {
		return "com.mivorio.dev519044.app753594.soundboard.action.REWIND";
	}

	@Override
	final int getStreamType() {
		// Sounds are routed on the system stream rather than the music stream, while their content
		// type still reports music.
		return AudioManager.STREAM_SYSTEM;
	}

	@Override
	final int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return audioFocusRequest;
    }

	@Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state changes to FOCUSED only when the helper reports that the request was
            // granted. A null helper or focus already held leaves the state unchanged.
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocusState.FOCUSED;
            }
        } else {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocusState = AudioFocusState.FOCUSED;
            }
        }
	}

	@Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This mirrors requestAudioFocus: focus is dropped only when held, and the state
            // becomes NO_FOCUS only if the helper confirms it.
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocusState.NO_FOCUS;
            }
        } else {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                audioFocusState = AudioFocusState.NO_FOCUS;
            }
        }
	}

}
