/*
 * Checks the playback services by calling onStartCommand with the action strings the services
 * themselves report, then idling the main looper so posted work and broadcasts run. Every media
 * source is a 20 s track from a shadow provider unless a test installs a failing one. bind gets
 * the service object through the binder, after which tests set playlists, repeat modes and retry
 * counts on it directly. Broadcasts from the service collect in a shared list, which states()
 * empties as it reads it, so the order of those calls decides what later checks see.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService and SoundboardService driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the actions, extras and broadcast names.
     */
    private static final String P = "com.mivorio.dev519044.app753594.";
    /**
     * Track length in milliseconds, shared by the media info provider and finishTrack.
     */
    private static final int DURATION = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Every source is a 20 s track that prepares at once, unless a test registers otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The service's broadcasts in arrival order, read by states() and last().
        broadcasts = AppHost.listen(P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
    }

    static Playlist playlist(String... paths) {
        List<AudioItem> items = new ArrayList<>();
        for (String path : paths) {
            items.add(new AudioItem(path.substring(path.lastIndexOf('/') + 1), path, "",
                    path.contains("live") ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO));
        }
        // Every playlist built here carries the Audio270387 id and folder, which is the folder
        // asset paths such as bell.ogg open from.
        return new Playlist(P + "Audio270387", "Audio270387/list", items);
    }

    /** Binds as a screen does (START) and returns the service behind the binder. */
    private <T extends AudioService> T bind(Class<T> type) {
        // The created instance is only used to get the binder; the START action is the intent a
        // screen binds with.
        T created = Robolectric.buildService(type).create().get();
        Intent start = new Intent(P + "audio.action.START", null, app, type);
        @SuppressWarnings("unchecked")
        T service = (T) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index means the action carries no TRACK_INDEX extra.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs what the command posted so the state and broadcasts below are settled.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        // Reading empties the shared list, so a later last() or states() sees only broadcasts sent
        // after this call.
        broadcasts.clear();
        return states;
    }

    private String last(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                // Stringified so numeric extras such as SEEK_POSITION compare as text; gives the
                // last match, or null if there was none.
                value = String.valueOf(intent.getExtras().get(P + "extra." + extra));
            }
        }
        return value;
    }

    @Test
    public void playsPausesSeeksAndMovesThroughTracks() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist("/sdcard/one.ogg", "http://127.0.0.1/two.ogg", "bell.ogg");
        service.setPlaylist(list);
        // No retries for this test, and autoplay is off when the playlist is set.
        service.retryCount = 0;
        service.setAutoPlay(false);

        send(service, service.getPlayAction(), 0);
        assertEquals("one.ogg", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());

        service.seekTo(5000);
        idle();
        // The seek is reported through POSITION_CHANGED with the requested offset.
        assertEquals("5000", last("POSITION_CHANGED", "SEEK_POSITION"));
        send(service, service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        // Play on the paused track resumes it where it was.
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(5000, service.getPosition());

        // Track 1 is an http path, and the service reports it as streaming.
        send(service, service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service, service.getNextAction(), -1);
        // An asset opens from the playlist's folder.
        assertEquals("bell.ogg", service.getCurrentItem().path);
        assertTrue(service.isPlaying());
        send(service, service.getPreviousAction(), -1);
        assertEquals(1, list.getCurrentIndex());

        // Drops the broadcasts from the moves above, so Stopped is the only state left to compare.
        states();
        send(service, service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping clears the now-playing text and the current track, besides leaving the
        // foreground.
        assertEquals("", service.getNowPlayingText());
        assertFalse(service.hasTrack());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist("/sdcard/one.ogg", "/sdcard/two.ogg");
        service.setPlaylist(list);
        send(service, service.getPlayAction(), 1);

        // Set on the playlist field directly, while the later modes go through the service.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Each finishTrack plays the current track to its end; ONE_TRACK replays track 1 in place.
        finishTrack();
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, index 1, to index 0.
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, list.getCurrentIndex());
        // With repeat OFF, track 0 moves on to 1, and the end of the last track stops playback.
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
    }

    private static void finishTrack() {
        // Advancing the clock by a whole track makes the shadow player report completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void anUnplayableSourceEndsInAnErrorBroadcast() {
        AudioService service = bind(AudioService.class);
        // Setting this source throws, so play on index 0 fails at once and ends in an ERROR
        // broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.ogg"), new IOException("gone"));
        // A stream the player fails on is retried twice, then given up.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The provider returns this info for every source, so the stream fails 100 ms into
        // playback.
        failing.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        service.setPlaylist(playlist("/sdcard/gone.ogg", "http://127.0.0.1/live"));

        send(service, service.getPlayAction(), 0);
        assertEquals("Unable to play gone.ogg", last("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        broadcasts.clear();
        service.retryCount = 0;
        send(service, service.getPlayAction(), 1);
        finishTrack();
        // Two retries took place before the service gave up and broadcast the error.
        assertEquals(2, service.retryCount);
        assertEquals("Unable to play live", last("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItThroughItsManagerAndThenPlays() throws IOException {
        Playlist saved = playlist("/sdcard/one.ogg", "/sdcard/two.ogg");
        // The saved playlist exists only in this file, so the service does not hold it when PLAY
        // arrives.
        new Playlist.PlaylistFile(saved).write(app, "Audio270387_playlist.json");
        AudioService service = bind(AudioService.class);

        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio270387_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Audio270387_PlaylistManager.createLoadIntent(app, "Audio270387_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        idle();
        // PLAY for a playlist the service does not hold leaves it stopped and fires the load
        // pending intent.
        assertTrue(service.isStopped());

        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio270387_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
        Audio270387_PlaylistManager manager =
                Robolectric.buildService(Audio270387_PlaylistManager.class, load).create().get();
        // The manager reads the file and passes the list back, after which the service plays the
        // requested index 1.
        manager.onHandleIntent(load);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("/sdcard/two.ogg", service.getCurrentItem().path);
    }

    @Test
    public void soundboardActionsAndAudioFocus() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(playlist("/sdcard/boing.ogg"));
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.AudioFocusState.FOCUSED, service.audioFocusState);
        // The soundboard asks for transient focus that lets other audio duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        send(service, service.getSkipAction(), -1);
        // From position 0, skip moved to 10000 ms and rewind brought it back to 0.
        assertEquals(10000, service.getPosition());
        send(service, service.getRewindAction(), -1);
        assertEquals(0, service.getPosition());
        send(service, service.getSkipAction(), -1);
        // PLAY on the playing sound restarts it.
        send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing gives up the audio focus.
        assertEquals(AudioService.AudioFocusState.NO_FOCUS, service.audioFocusState);
        send(service, P + "soundboard.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // Another app taking the focus for a while pauses the sound; the request is kept.
        shadowOf(audioManager).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        assertEquals(AudioService.AudioFocusState.FOCUSED, service.audioFocusState);
        send(service, P + "soundboard.action.PLAY_IF_PAUSED", -1);
        // PLAY_IF_PAUSED resumes and PAUSE_IF_PLAYING pauses again, each acting only in the
        // matching state.
        send(service, P + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        // The URL action carries the address as the intent data; the service plays it as a stream
        // titled by the URL.
        Intent url = new Intent(P + "soundboard.action.URL", Uri.parse("http://127.0.0.1/horn.ogg"), app,
                SoundboardService.class);
        service.onStartCommand(url, 0, 2);
        idle();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("http://127.0.0.1/horn.ogg", service.getTitle());

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping releases the focus, as pausing does.
        assertEquals(AudioService.AudioFocusState.NO_FOCUS, service.audioFocusState);
    }
}
