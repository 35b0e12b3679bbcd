/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus through
 * setStatus, which also writes it to private SharedPreferences, so the static getStatus and is…
 * helpers can read progress from other components without a service instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist, and later EXPAND and SAVE requests work from it,
 * so a LOAD or setCurrentPlaylist call must come first. A CANCEL intent is caught in
 * onStartCommand before it is queued, so it can flag the loader or expander that is running.
 */
package com.mivorio.dev519044.app753594;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270389_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; this class only ever sets it to true and never resets it.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel the expander in use; each
     * EXPAND request replaces it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * The reader or writer currently in use, kept for cancellation the same way; each load and
     * save replaces it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Shared by all instances: it is set by a successful LOAD or EXPAND and by setCurrentPlaylist,
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    public Audio270389_PlaylistManager() {
        super("Audio270389_PlaylistManager");
        // The in-memory status starts as UNKNOWN; nothing is persisted until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * MAX_AGE is sent as 0, which makes loadPlaylist skip its staleness check, so a file of any
     * age is accepted; if the extra were left out, onHandleIntent would apply its one-day default
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.action.LOAD", null, context, Audio270389_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the built playlist or null, having first set a status that explains the result:
     * CANCELLED_LOADING or ERROR_LOADING from the loader flags, STALE for age, NOT_FOUND or
     * ERROR_LOADING for I/O failures, and FRESH on success. It sends no broadcast; onHandleIntent
     * does that from the return value and this status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // The clock is read before the file is read, so the time spent reading does not count
            // toward the file's age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.read(this, fileName);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasError()) {
                this.setStatus(this.playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }
            final long age = currentTimeMillis - this.playlistLoader.timestamp;
            // The age check runs only when the limit is positive. For example, with a limit of
            // 86,400,000 ms (one day) and a timestamp written 172,800,000 ms ago, the age exceeds
            // the limit and the result is STALE; a timestamp later than now gives a negative age
            // and is also STALE.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            final Playlist loaded = this.playlistLoader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // The playlist goes to AudioService only if no CANCEL has arrived. It is still
            // returned either way, and onHandleIntent then reports the cancellation instead of
            // success.
            if (!this.cancelled) {
                AudioService.setLoadedPlaylist(loaded);
            }
            return loaded;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Reads the status last persisted by setStatus from any instance. The value was written
        // with name(), so valueOf maps it back; with no stored key the result is UNKNOWN.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }
    
    public static String getPrefix() {
        // Matches the start of the action strings, the broadcast strings and the preferences file
        // name used here; the extra keys use a different prefix.
        return "com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio270389_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Writes the playlist, then broadcasts PLAYLIST_SAVED with the file name. It sets ERROR_SAVING
     * and broadcasts ERROR if the playlist is null, if the name is null or empty, or if the write
     * throws.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets CANCEL reach this writer; onDestroy leaves it alone
        // while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistFile(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The in-memory copy feeds broadcastError and onDestroy. commit writes synchronously, so
        // the stored value is in place for getStatus once this method returns.
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is taken from the current status, so each caller sets the specific failure
     * status before calling this. The file name and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio270389_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the state of an instance, so callers do not
     * need a running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it is null until onCreate has run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is marked cancelled unless the status is
        // SAVING, which leaves a save in progress to finish; a running or pending expander is
        // cancelled either way.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
            this.playlistLoader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time, and dispatches on the action. A null
        // intent or an unknown action does nothing, and CANCEL does no work here because
        // onStartCommand has already handled it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the read
                // runs.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the extra is missing; createLoadIntent always sends
                // 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load returns, using the service flag as well
                // as the loader and expander flags, so a CANCEL that arrives during the read gives
                // CANCELLED_LOADING even if a playlist was built.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The playlist is made current before the broadcast is sent, so receivers
                        // of PLAYLIST_LOADED can fetch it through getCurrentPlaylist.
                        Audio270389_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Carries the status that loadPlaylist left, such as NOT_FOUND or STALE, so
                    // receivers can tell the reasons for failure apart.
                    broadcast.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND adds tracks from four string-array resources to the current playlist and
                // keeps its id, title and metadata; it needs a playlist already set by LOAD or
                // setCurrentPlaylist.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio270389_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // These are resource ids of the string arrays passed to addTracks; each one
                    // defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME");
                    // Only an empty name blocks the save flag. A null name still reads
                    // SAVE_AFTER_EXPANDING, and savePlaylist then rejects that name with
                    // ERROR_SAVING.
                    final boolean empty = "".equals(fileName);
                    boolean saveAfterExpanding = false;
                    if (!empty) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        expandedPlaylist = null;
                        if (resources != null) {
                            // The new expander is stored in the field before the build starts, so
                            // CANCEL or onDestroy can stop it partway through.
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            expandedPlaylist = null;
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps it.
                                playlistExpander.creator = currentPlaylist.creator;
                                playlistExpander.image = currentPlaylist.image;
                                playlistExpander.annotation = currentPlaylist.annotation;
                                playlistExpander.info = currentPlaylist.info;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is checked after the build, so a cancellation during addTracks or build
                    // is reported as CANCELLED_EXPANDING instead of returning a result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the built playlist. The shared field is switched to it
                        // only after this call.
                        AudioService.setExpandedPlaylist(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            Audio270389_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, and savePlaylist moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so no playlist id can be reported.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio270389_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here on the main thread before the intent is queued, because
        // onHandleIntent would reach it only after the running request has finished.
        if (intent != null && "com.mivorio.dev519044.app753594.Audio270389.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent still goes to super, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
