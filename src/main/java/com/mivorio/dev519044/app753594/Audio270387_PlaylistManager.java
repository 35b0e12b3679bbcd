/*
 * Background service that loads, expands and saves playlists one request at a time and reports
 * each outcome through local broadcasts. Each action first records a PlaylistStatus in private
 * shared preferences, so the static isLoading, isExpanding and isSaving checks can read progress
 * without a service instance. The latest loaded or expanded playlist is held in a static field,
 * and EXPAND and SAVE work on it. A CANCEL intent is handled in onStartCommand, which flags the
 * running loader or expander as cancelled and stops the service.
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

public class Audio270387_PlaylistManager extends IntentService {
  /**
   * Prefix shared by the actions and broadcasts below and exposed through getActionPrefix; the
   * extra keys use a different, shorter prefix.
   */
  private static final String ACTION_PREFIX =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.";
  private static final String PREFERENCES_NAME =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager";
  /**
   * Key under which setStatus stores the status name and getStatus reads it back.
   */
  private static final String STATUS = "STATUS";

  /**
   * Actions handled in onHandleIntent, except CANCEL, which takes effect in onStartCommand.
   */
  private static final String LOAD =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.action.LOAD";
  private static final String EXPAND =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.action.EXPAND";
  private static final String SAVE =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.action.SAVE";
  private static final String CANCEL =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this app process get them.
   */
  private static final String PLAYLIST_LOADED =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_ERROR =
      "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.ERROR";

  /**
   * The resource-id extras name the string arrays used by EXPAND; MAX_AGE_MILLISECS holds a long.
   */
  private static final String EXTRA_FILENAME =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME";
  private static final String MAX_AGE_MILLISECS =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.PLAYLIST_ID";
  private static final String FILES_RES_ID =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING =
      "com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Volatile because onStartCommand and onDestroy use these on the main thread while
   * onHandleIntent runs on the IntentService worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
   * read it.
   */
  private static Playlist currentPlaylist;

  public Audio270387_PlaylistManager() {
    super("Audio270387_PlaylistManager");
  }
  
  /**
   * Create an intent to load a playlist from a file.
   * @param context Context to associate with the created Intent
   * @param filename File name containing the playlist to be loaded
   * @return An Intent to use for starting the PlaylistManager service to load a playlist
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(LOAD, null, context, 
        Audio270387_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 means the stored playlist never counts as stale.
    intent.putExtra(MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only after a read that was neither cancelled nor failed and that passed
   * the age check; otherwise it returns null and sets a status such as STALE, NOT_FOUND or
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      PlaylistStatus errorStatus = null;
      
      try {
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        if (!loader.isCancelled() && !loader.hasError()) {
          long loaded = loader.timestamp;
          long age = now - loaded;
          // Example with a one-day limit: a file stamped 25 hours ago is STALE, and so is one
          // stamped in the future (negative age); a limit of 0 or less skips the check.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            errorStatus = PlaylistStatus.STALE;
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service gets the playlist only if no CANCEL has arrived; the status is
            // FRESH either way.
            if (!cancelled)
              AudioService.setLoadedPlaylist(playlist);
          }
        } else
          errorStatus = loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
              : PlaylistStatus.ERROR_LOADING;
      } catch (FileNotFoundException fnfx) {
        // Caught before IOException, its superclass, so a missing file gets its own NOT_FOUND
        // status.
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException iox) {
        iox.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (errorStatus != null)
        setStatus(errorStatus);
    }
    
    return playlist;
  }
  
  /**
   * Reads the last status stored by any instance, or UNKNOWN when none is stored. setStatus writes
   * an enum name, so valueOf can map it back.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 
        Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS))
        status = PlaylistStatus.valueOf(prefs.getString(STATUS, 
          PlaylistStatus.UNKNOWN.name()));    
    }
    
    return status;
  }
  
  static public String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
   * or empty filename, or an I/O failure ends instead in ERROR_SAVING and an error broadcast with
   * the filename.
   */
  private void savePlaylist(final Playlist playlist, 
      final String filename) {
    boolean error = playlist == null || filename == null || "".equals(filename);
    
    if (!error) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFile(playlist);
      
      try {
        if (loader != null) {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        } else
          return;
      } catch (IOException iox) {
        iox.printStackTrace();
        error = true;
      }
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }      
  }
  
  /**
   * Updates the in-memory status and persists its name; commit writes synchronously, so getStatus
   * sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      
      if (prefsEditor != null) {
        prefsEditor.putString(STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name, so setStatus must run first for the right cause to be
   * reported; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(broadcast);    
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
    
  static boolean isLoading(ContextWrapper wrapper) {
    final PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.LOADING ||
    status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts here too; an EXPAND with SAVE_AFTER_EXPANDING ends by saving.
   */
  static boolean isSaving(ContextWrapper wrapper) {
    final PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.SAVING ||
    status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every broadcast and error path sends through it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // On teardown, an active read or write is flagged cancelled unless a save is underway, and a
    // pending or running expansion is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isReading() || loader.isWriting())
        loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }
    
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time in arrival order; each branch sets a starting
   * status first so the static checks reflect the work in progress.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent; createLoadIntent always supplies 0,
        // which turns the age check off.
        final long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS, 
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);          
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
          // A cancellation seen after the read outranks any result, even a loaded playlist, and is
          // reported as an error broadcast.
          if (cancelled || ((loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);            
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers that call getCurrentPlaylist get the new
              // playlist.
              setCurrentPlaylist(playlist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcast);
            }
          } else {
            // Reached when loadPlaylist returned null without a cancellation; the status extra
            // carries the cause recorded there.
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
          }
        }
      } else if (EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the current playlist; without one it fails at once and sends no
        // playlist id.
        final Playlist playlist = currentPlaylist;
        String playlistId = playlist != null ? playlist.id : null;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          int filesRes = intent.getIntExtra(FILES_RES_ID, 0);
          int titlesRes = intent.getIntExtra(TITLES_RES_ID, 0);
          int descRes = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          int typesRes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a filename that is not empty; a null filename passes this
          // test and then ends in ERROR_SAVING inside savePlaylist.
          boolean savePlaylist = !"".equals(filename)
              && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          boolean ok = false;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            ok = playlist != null;
            if (ok) {
              final Resources res = getResources();
              ok = res != null;
              if (ok) {
                // Kept in the field so CANCEL and onDestroy can cancel it while addTracks and
                // build run.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                ok = expander != null;
                if (ok) {
                  String a_files[] = res.getStringArray(filesRes);
                  String a_titles[] = res.getStringArray(titlesRes);
                  String a_desc[] = res.getStringArray(descRes);
                  String a_types[] = res.getStringArray(typesRes);
                  expander.creator = playlist.creator;
                  expander.image = playlist.image;
                  expander.annotation = playlist.annotation;
                  expander.info = playlist.info;
                  expandedPlaylist = expander.addTracks(a_files, a_titles, a_desc, a_types).build();
                }
              }
            }
          }
          // A cancelled expander outranks any built playlist, which is then dropped.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (ok) {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // The expanded playlist goes to the audio service and becomes the current playlist
              // before any save, so a later SAVE writes this version.
              AudioService.setExpandedPlaylist(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcast);
              }
              // Runs on this thread after the EXPANDED broadcast; the save sends its own saved or
              // error broadcast.
              if (savePlaylist)
                savePlaylist(expandedPlaylist, filename);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (SAVE.equals(action)) {
        // Writes whatever the current playlist is; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);          
      } else if (CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
    // intent is still being handled on the worker thread.
    if (intent !=  null) {
      final String action = intent.getAction();
      if (CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is passed to IntentService, which queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
