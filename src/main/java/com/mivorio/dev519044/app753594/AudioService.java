/*
 * Drives playback of one track at a time. play or startTrack picks an AudioItem, open builds a
 * fresh AudioPlayer that prepares asynchronously, and onPrepared sets Playing, takes the audio
 * focus and starts the progress ticks. Completion and player errors come back through the
 * MediaPlayer callbacks and lead to advance, a retry or stop. setState copies the state into the
 * playlist and broadcasts it, and the notification, focus and progress Runnable follow that state.
 * Playlists loaded on worker threads come in through setLoadedPlaylist, which posts to the main
 * thread before the service takes them.
 */
package com.mivorio.dev519044.app753594;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Plays the tracks of a playlist (or a single URL) through an AudioPlayer, keeps a foreground
 * notification while playing and reports its state through LocalBroadcastManager. Screens bind it
 * and send it the actions of the get...Action methods; SoundboardService overrides those.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing is set by open, Playing by onPrepared and resume, Paused only by pause, and
     * Stopped only by stop.
     */
    enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Kept here so focus is requested or abandoned only when the state differs; AudioFocusHelper
     * also writes it on focus changes.
     */
    enum AudioFocusState { FOCUSED, NO_FOCUS }

    private static final String PREFIX = "com.mivorio.dev519044.app753594.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * These actions go only through LocalBroadcastManager, so they reach receivers in this
     * process.
     */
    private static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private static final String TAG = "AudioService";
    private static final String CHANNEL_ID = "audio_playback";
    /** Errors the player reports while a track is open are retried this many times. */
    private static final int MAX_RETRIES = 2;
    /**
     * This is the step of skip and rewind: from 25000 ms, skip seeks to 35000 and rewind to 15000,
     * clamped to the duration and to 0.
     */
    private static final int SEEK_STEP_MS = 10000;
    private static final int PROGRESS_INTERVAL_MS = 1000;

    /** The running instance, reached by the static hand-overs from the playlist managers. */
    private static AudioService instance;

    /** Player errors retried so far; the screens reset it when they hand over a playlist. */
    int retryCount;
    PlayerState playerState = PlayerState.Stopped;
    AudioPlayer player;
    AudioFocusHelper audioFocusHelper;
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;

    private Playlist playlist;
    /** True while a PLAY waits for its playlist (pendingPlaylistId) to be loaded. */
    private boolean autoPlay;
    /**
     * These hold the playlist id and track index of a deferred PLAY, which setPlaylist uses when a
     * playlist with that id arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private AudioItem currentItem;
    /**
     * The folder is kept so that onError can reopen the same item.
     */
    private String currentFolder;
    private String nowPlayingText = "";
    private int playerType;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    /**
     * The Runnable runs on the main-thread handler and stops reposting once the state leaves
     * Playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (isPlaying()) {
                onTrackProgress(getNowPlayingText(), getPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hand-overs post to this instance; onDestroy clears it only while it still
        // points here, so a newer service is not unset.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The handler uses the main looper, so progress ticks and posted playlists run on the main
        // thread with the lifecycle calls.
        handler = new Handler(Looper.getMainLooper());
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        abandonAudioFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Actions are compared through the getters, so a subclass that overrides them is
            // driven by its own names. A null intent or an unknown action does nothing.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                advance(Playlist.AdvanceReason.MANUAL);
            }
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * Plays the track TRACK_INDEX of the playlist; without an index, the open track or the
     * playlist's current one. The open track is not restarted: a paused one resumes. A PLAYLIST_ID
     * the service does not hold fires PLAYLIST_LOAD_INTENT and plays once that playlist arrives.
     */
    void play(Intent intent) {
        // The stored player type changes only when the extra is present, and it is echoed in every
        // STATE_CHANGED.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // An id that differs from the held playlist means that playlist must be loaded first.
        // Without a load intent, the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent brings no playlist, so autoPlay is cleared and a
                    // later arrival with that id is ignored.
                    autoPlay = false;
                }
            }
            return;
        }
        if (index < 0 && currentItem == null && playlist != null) {
            // With no index and nothing open, play starts from the playlist's current track, and a
            // current index of -1 becomes 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // An index of -1 keeps the open item. An index without a playlist gives null, which
        // startTrack turns into stop plus an error.
        final AudioItem item = (index < 0) ? currentItem
                : (playlist != null) ? playlist.getItem(index) : null;
        // The objects are compared by identity. The open track is never restarted: Preparing or
        // Playing is left alone, and only Paused resumes.
        if (item != null && item == currentItem) {
            if (playerState == PlayerState.Paused) {
                resume();
            }
        } else {
            startTrack(index);
        }
    }

    /** Plays the URL in the intent's data, titled by the TITLE extra, outside the playlist. */
    void playUrl(Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            final String title = intent.getStringExtra(EXTRA_TITLE);
            // The null folder and the untouched playlist index mean completion still advances
            // through the held playlist.
            open(new AudioItem(title != null ? title : url, url, "", AudioItem.Type.AUDIO), null);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            play(intent);
        }
    }

    /** Pauses a playing track; abandonFocus also gives up the audio focus. */
    void pause(boolean abandonFocus) {
        if (playerState == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
            // The notification stays, but the service leaves the foreground while paused.
            stopForeground(false);
            if (abandonFocus) {
                abandonAudioFocus();
            }
            onPlaybackPause();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            // This is called on focus loss; pause(false) keeps the focus request, so a later GAIN
            // can still arrive.
            pause(false);
        }
    }

    void stop() {
        // The player is released before Stopped is broadcast, so receivers that query position or
        // duration get -1.
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStop();
        // stopSelf ends the started state; a screen that is still bound keeps the service alive
        // until it unbinds.
        stopSelf();
    }

    void skip() {
        // An unknown duration makes the min -1, and seekTo then does nothing, because isSupported
        // needs a positive duration.
        seekTo(Math.min(getPosition() + SEEK_STEP_MS, getDuration()));
    }

    void rewind() {
        seekTo(Math.max(getPosition() - SEEK_STEP_MS, 0));
    }

    private void previous() {
        if (playlist != null) {
            final int index = playlist.previous();
            // An index the playlist rejects leaves the current track as it is.
            if (playlist.isValidIndex(index)) {
                startTrack(index);
            }
        }
    }

    /** Moves to the track the playlist's modes choose; stops when there is none. */
    private void advance(Playlist.AdvanceReason reason) {
        // Without a playlist the index is -1, so the service stops.
        final int index = (playlist != null) ? playlist.next(reason) : -1;
        if (playlist != null && playlist.isValidIndex(index)) {
            startTrack(index);
        } else {
            stop();
        }
    }

    private void startTrack(int index) {
        final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            onError(getString(R.string.audio_error_no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        // Playlist tracks open with the playlist's folder as the asset prefix.
        open(item, playlist.folder);
    }

    private void open(AudioItem item, String folder) {
        // The old player is freed and pending ticks are dropped first, so only one MediaPlayer
        // exists at a time.
        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        currentItem = item;
        currentFolder = folder;
        // An empty or null title falls back to the path, for example a bare URL.
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.path);
        broadcaster.sendBroadcast(new Intent(TRACK_CHANGED));
        setState(PlayerState.Preparing);
        updateNotification(getNowPlayingText());
        // Each track gets a new AudioPlayer, whose prepared callback reaches onPrepared.
        player = new AudioPlayer(this);
        try {
            player.open(this, item, folder);
        } catch (Exception e) {
            // IOException for a missing source; IllegalArgumentException and others for a bad one.
            Log.w(TAG, "cannot open " + item.path, e);
            // stop clears currentItem and broadcasts Stopped before the error is sent.
            stop();
            onError(getString(R.string.audio_error_cannot_play, item.title));
        }
    }

    private void resume() {
        setState(PlayerState.Playing);
        updateNotification(getNowPlayingText());
        startPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlayerState.Playing);
        updateNotification(getNowPlayingText());
        startPlaying();
    }

    void startPlaying() {
        requestAudioFocus();
        player.start();
        onPlaybackStart();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // In this class, advance either opens a track, which sets Preparing, or stops, so the
        // check below does not fire.
        onPlaybackComplete();
        // A subclass that does not go on to another track ends here.
        if (playerState == PlayerState.Playing) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        final AudioItem item = currentItem;
        // With MAX_RETRIES at 2, the first and second errors each reopen the item, and the third
        // stops playback.
        if (item != null && retryCount < MAX_RETRIES) {
            retryCount++;
            open(item, currentFolder);
        } else {
            stop();
            onError(getString(R.string.audio_error_cannot_play, item != null ? item.title : ""));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * These hooks are for subclasses; the base versions keep the progress Runnable in step with
     * playback.
     */
    protected void onPlaybackStart() {
        handler.removeCallbacks(progressUpdater);
        // Removing before posting keeps a repeated start from queueing a second ticker.
        handler.post(progressUpdater);
    }

    protected void onPlaybackStop() {
        handler.removeCallbacks(progressUpdater);
    }

    protected void onPlaybackPause() {
        handler.removeCallbacks(progressUpdater);
        // One last position is sent on pause, so receivers get the point where playback stopped.
        onTrackProgress(getNowPlayingText(), getPosition());
    }

    protected void onPlaybackComplete() {
        handler.removeCallbacks(progressUpdater);
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    protected void onTrackProgress(String name, long progress) {
        final Intent intent = new Intent(POSITION_CHANGED);
        // Positions are in ms, and -1 means there is no prepared player.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) progress);
        broadcaster.sendBroadcast(intent);
    }

    protected void onError(String errorMessage) {
        final Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, updated on every change.
            playlist.playerState = state;
        }
        final Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Equal text is not rebroadcast, so reopening the same track on a retry sends no
        // NOW_PLAYING_TEXT_CHANGED.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            final Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcaster.sendBroadcast(intent);
        }
    }

    /** Shows text in the foreground notification; tapping it opens the playlist's screen. */
    void updateNotification(String text) {
        final NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the channel is created once, and later calls find it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            try {
                // The playlist id is used as a screen class name. An id that names no class leaves
                // the notification without a tap action.
                final Intent open = new Intent(this, Class.forName(playlist.id));
                open.putExtra("fromNotification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "no screen " + playlist.id);
            }
        }
        // This is called on every Preparing and Playing change, which both updates the
        // notification and puts the service back in the foreground.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    String getTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    AudioAttributes getAudioAttributes() {
        // Both types come from overridable methods, so a subclass changes the player's attributes
        // and the focus request together.
        return new AudioAttributes.Builder()
                .setLegacyStreamType(getStreamType())
                .setContentType(getSourceType())
                .build();
    }

    /** The legacy stream type of the player and of a pre-API-26 focus request. */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** The content type of the player's audio attributes. */
    int getSourceType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // Kept, since abandoning needs the request object that was granted.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // On API 26 and later the kept AudioFocusRequest is used; before that, the listener call
        // with the stream type is used. The state changes only when the system grants the request.
        if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                        : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocusState = AudioFocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // The state goes back to NO_FOCUS only when the system confirms; otherwise it stays
        // FOCUSED.
        if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                        : audioFocusHelper.abandonFocus())) {
            audioFocusState = AudioFocusState.NO_FOCUS;
        }
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a playlist whose id matches a pending PLAY starts playback; any other just replaces
        // the held one.
        if (autoPlay && playlist != null && playlist.id != null
                && playlist.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            pendingPlaylistId = null;
            // pendingIndex is the deferred PLAY's TRACK_INDEX, or -1 if it had none.
            startTrack(pendingIndex);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // These are the defaults when no playlist is held.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    PlayerState getState() {
        return playerState;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    /** True while the open track comes over the network. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    int getDuration() {
        return (player != null) ? player.getDuration() : -1;
    }

    int getPosition() {
        return (player != null) ? player.getPosition() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    void seekTo(int position) {
        // isSupported fails until the track is prepared, for live streams and for an unknown
        // duration; a seek that does happen reports its target at once.
        if (player != null && player.isSupported(AudioPlayer.Command.SEEK_TO)) {
            player.seekTo(position);
            onTrackProgress(getNowPlayingText(), position);
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Called on a playlist manager's worker thread; the service takes the playlist on the main one. */
    static void setLoadedPlaylist(final Playlist loaded) {
        // The service is read from instance when the post runs, and a playlist that no PLAY is
        // waiting for is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                final AudioService service = instance;
                if (service != null && loaded != null && service.autoPlay
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /** Called on a manager's worker thread with the expanded playlist, taken as a loaded one. */
    static void setExpandedPlaylist(final Playlist expanded) {
        // An expanded playlist goes through the same pending-id check, so it is taken only while a
        // PLAY waits for its id.
        setLoadedPlaylist(expanded);
    }
}
