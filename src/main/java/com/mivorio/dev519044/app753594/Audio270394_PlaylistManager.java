package com.mivorio.dev519044.app753594;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, expand and save a playlist.
 */
public class Audio270394_PlaylistManager extends IntentService {
    /**
     * The shared playlist, if it has been loaded.
     */
    private static Playlist loadedPlaylist;
    /**
     * The preference prefix string to identify this service's shared preferences keys.
     */
    private static final String PREF_PREFIX = "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager";
    /**
     * An intent action for load operations.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.action.LOAD";
    /**
     * An extra to hold the name of the playlist file.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME";
    /**
     * An extra to hold the maximum time in millisecs since the last update
     * of the playlist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * An intent action for expand operations.
     */
    public static final String ACTION_EXPAND =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.action.EXPAND";
    /**
     * An extra to hold the resource id of the array containing file and stream names.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID";
    /**
     * An extra to hold the resource id of the array containing track titles.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * An extra to hold the resource id of the array containing track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * An extra to hold the resource id of the array containing track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * An extra to hold a flag indicating whether the playlist should be saved to
     * disk after being expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * An intent action for save operations; the playlist saved is always the shared loaded
     * playlist, and the filename comes from EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.action.SAVE";
    /**
     * An intent action to cancel the current service action.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.action.CANCEL";
    /**
     * An extra to hold the current status of the playlist.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS";
    /**
     * An extra to hold the playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev519044.app753594.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * An intent action to broadcast after a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * An intent action to broadcast after a playlist has not been loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * An intent action to broadcast after a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * An intent action to broadcast after a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * An intent action to broadcast after a load, expand or save operation has
     * failed or been cancelled.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.ERROR";
    /**
     * The status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The flag we use to indicate whether the current service operation
     * should be cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Local broadcast manager to send messages to any app components in
     * the same process that are listening for them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Object to handle loading a playlist from a file or saving it to one.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Object to handle expanding a playlist, if required, after loading it.
     */
    private volatile Playlist.PlaylistExpander builder;


    /**
     * IntentService needs a no-argument constructor; the name passed to the superclass labels its
     * worker thread.
     */
    public Audio270394_PlaylistManager() {
        super("Audio270394_PlaylistManager");
    }


    /**
     * Creates an intent that starts this service to load the given playlist
     * file regardless of its age.
     *
     * @param context  context to use in creating the intent.
     * @param filename full path of the playlist file to be loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylistFile skip the freshness check, so the file is loaded
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio270394_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    /**
     * Loads the specified playlist file if it is recently added/modified.
     *
     * @param filename      full path of the playlist file to be loaded.
     * @param maxAgeMillis  maximum age in milliseconds since the file was
     *                      last modified to qualify it as fresh. If this
     *                      is 0 or less, the file is loaded regardless of its age.
     * @return loaded playlist or null if it does not exist or is not fresh.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        // Stays null when the file is stale, missing, failed to load or the loader was cancelled;
        // the status set on the way says which.
        Playlist result = null;

        // Kept in a field so that onDestroy and a cancel request can mark this loader as cancelled
        // while it runs.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Get the current time.
                long currentTime = System.currentTimeMillis();
                // Select the file to be loaded.
                loader.read(this, filename);
                // Only go on if the loader was not cancelled and reported no error.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Calculate the age of the playlist file.
                    long fileAge = currentTime - loader.timestamp;
                    // If it is old, we don't load it.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        // Load the playlist.
                        result = loader.createPlaylist(this);
                        // Update the status.
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh load reaches the audio service; a stale file leaves result
                        // null.
                        if (!cancelled) {
                            AudioService.setLoadedPlaylist(result);
                        }
                    } else {
                        // A file whose modification time lies in the future gives a negative age
                        // and is also treated as stale, e.g. a max age of 86400000 and an age of
                        // -5 fails the check.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Reads the status last written by setStatus, so components outside the service thread can see
     * it; UNKNOWN if none was ever stored. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREF_PREFIX, MODE_PRIVATE
        );
        if (preferences != null) {
            String statusName;

            if (preferences.contains("STATUS")) {
                statusName = preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()
                );
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }


    /**
     * Callers append their own key names to this prefix with a dot, e.g. the prefix plus "." plus
     * a key.
     */
    public static String getPreferencePrefix() {
        return PREF_PREFIX + ".";
    }


    /**
     * Saves the specified playlist reference to the app memory, making it available
     * to the whole app process.
     * @param playlist the playlist to be shared.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Saves the playlist and broadcasts BROADCAST_PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and BROADCAST_ERROR instead.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast appropriate message.
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Sets the status both in memory and in shared preferences; commit writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Update our status variable.
        this.status = status;
        // Use shared preferences to communicate the status to application components.
        SharedPreferences preferences = getSharedPreferences(
                PREF_PREFIX, MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * The broadcast carries the status set just before the call, so setStatus must come first.
     * Filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast appropriate message.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }


    /**
     * Listeners receive only the playlist id in broadcasts and fetch the playlist itself from
     * here.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Get a local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * A running save is left to finish so the file is not written partly; loads and expansions are
     * flagged as cancelled.
     */
    @Override
    public void onDestroy() {
        // If we are loading, signal the loader to stop.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        // If we are expanding, signal the builder to stop.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, so load, expand and
        // save never overlap within the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Retrieve the name of the playlist to be loaded and
                // maximum acceptable age from the intent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale: 24 * 60 * 60 *
                // 1000 = 86400000 ms.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000
                );
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel request is discarded rather than shared.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Inform any interested application components.
                        if (playlist != null) {
                            // Share the playlist and broadcast only its id.
                            loadedPlaylist = playlist;
                            // Now we can broadcast the intent.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Inform any interested components that the playlist was not loaded.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the currently shared playlist and needs a prior load; with
                // none it reports ERROR_EXPANDING without ids.
                setStatus(PlaylistStatus.EXPANDING);
                // Get a reference to the shared playlist.
                final Playlist loaded = loadedPlaylist;
                if (loaded != null) {
                    // Saved before expanding because loadedPlaylist may be replaced by the
                    // expanded playlist below.
                    final String originalPlaylistId = loaded.id;
                    // Retrieve resource ids from the intent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0
                    );
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0
                    );
                    // Get the playlist file name to save to.
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME
                    );
                    // Get the save-after-expanding flag: only relevant if
                    // we have a filename.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false
                            );
                    // Build the new playlist from the resource arrays.
                    Playlist playlist = null;
                    // We only do the expansion if it wasn't cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                            if (builder != null) {
                                // A resource id of 0 from a missing extra cannot be resolved, so
                                // getStringArray throws and no broadcast is sent.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId
                                );
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesResId
                                );
                                // The expanded playlist keeps the id, title and descriptive fields
                                // of the loaded one; only the tracks come from the resource
                                // arrays.
                                builder.creator = loaded.creator;
                                builder.info = loaded.info;
                                builder.annotation = loaded.annotation;
                                builder.image = loaded.image;
                                playlist = builder.addTracks(
                                        files, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }
                    // Now inform any interested application components.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.setExpandedPlaylist(playlist);
                            if (playlist != null) {
                                // Share the expanded playlist and broadcast only its id.
                                loadedPlaylist = playlist;
                                // Broadcast the expanded playlist.
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            // A null filename still passes the empty-string test, so
                            // savePlaylistFile reports ERROR_SAVING in that case.
                            if (saveAfterExpanding) {
                                savePlaylistFile(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylistFile(
                    loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                /* Do nothing - we just stop the service. */
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel request reaches a load or
     * expansion already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
