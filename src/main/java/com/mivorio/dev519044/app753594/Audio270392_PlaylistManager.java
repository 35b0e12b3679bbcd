/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent sends each action to its own
 * path: loadPlaylist reads a file, the expand branch builds a new playlist from four string-array
 * resources, and savePlaylist writes a file. A successful load or expand replaces the static
 * loadedPlaylist, which later expand and save intents read. Each step stores a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static readStatus-based helpers can
 * check progress from outside the service. Cancel intents are caught in onStartCommand on the main
 * thread, and broadcasting needs onCreate to have run.
 */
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

public class Audio270392_PlaylistManager extends IntentService
{
    public Audio270392_PlaylistManager()
    {
        super("Audio270392_PlaylistManager");
    }

    /**
     * Shared by every instance of the service. It is set by a successful load or expand, or by
     * setLoadedPlaylist, and is the input that the expand and save actions work on.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker thread reads or writes through it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent it stays true for this instance, so every later load it handles
     * reports CANCELLED_LOADING and every later expand stops early.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD =
        "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESID =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS";

    private static final String ACTION_PLAYLIST_LOADED =
        "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.ERROR";

    /**
     * 1000*60*60*24 = 86,400,000 ms. It is used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours.

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
     * its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio270392_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Handle action.LOAD in the provided background thread
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel or onDestroy can set its state
        // mid-read.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before the read, and the age is measured from it against the
                // timestamp stored in the file.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasError())
                {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
                    // 90,000,000 > maxAge, so the result is STALE and null. A timestamp in the
                    // future gives a negative age and is also stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // A cancel that arrives during createPlaylist keeps the playlist from
                        // AudioService, but it is still returned, and onHandleIntent then reports
                        // the cancellation.
                        if (!cancelled) {
                            AudioService.setLoadedPlaylist(playlist);
                        }
                    }
                }
                else {
                    // Returns null with a status that tells a cancelled read apart from a failed
                    // one.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass. NOT_FOUND then reaches
                // receivers as the status extra of the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored, or otherwise the enum constant whose
     * name setStatus wrote.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            final String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast name declared in this class.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either check fails, or the write
     * throws, the status becomes ERROR_SAVING and an error broadcast carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio270392_PlaylistManager.EXTRA_FILENAME, filename);
                    // broadcaster is set in onCreate, which runs before any intent is handled.
                    broadcaster.sendBroadcast(intent);
                    ok = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private LocalBroadcastManager broadcaster;

    /**
     * commit writes synchronously, so a readStatus call on another thread sees the new value once
     * this returns.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences settings =
            getSharedPreferences("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra lets one ERROR action cover load, expand and save failures. Filename and
     * playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are queued too, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not interrupted. Otherwise an active read or write is marked
        // cancelled, and a pending or running expand is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Handle action.CANCEL intents immediately (but asynchronously)
    // Otherwise queue up intents until completion of current load or expand operation.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0 here, so the 24-hour default applies only to
                // intents built elsewhere without this extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel check comes after loadPlaylist and overrides its status, even
                    // when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached for a stale file, a missing file or a read error; the status
                            // extra says which.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String inputPlaylistId = null;
                Playlist outputPlaylist = null;
                // Expanding always starts from the playlist that is loaded at that moment, and
                // fails with ERROR_EXPANDING when none is.
                final Playlist inputPlaylist = loadedPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    inputPlaylistId = inputPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so the caller has
                    // to supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel intent or onDestroy can call
                            // cancel() on it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the input's metadata so the expanded playlist keeps it
                                // alongside the id and title given to the constructor.
                                expander.annotation = inputPlaylist.annotation;
                                expander.image = inputPlaylist.image;
                                expander.creator = inputPlaylist.creator;
                                expander.info = inputPlaylist.info;
                                outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks throws away any built playlist and reports
                    // CANCELLED_EXPANDING with the input's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else {
                        if (outputPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.setExpandedPlaylist(outputPlaylist);
                            if (outputPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the loaded playlist means a later save or expand works
                                // on the expanded version.
                                loadedPlaylist = outputPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                // Runs on the same worker thread, so the save finishes before the
                                // next queued intent starts.
                                savePlaylist(outputPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so isSavingOrExpanding is already true
                // before any checks run.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // .CANCEL is already handled in onStartCommand().
            }
        }
    }
}
