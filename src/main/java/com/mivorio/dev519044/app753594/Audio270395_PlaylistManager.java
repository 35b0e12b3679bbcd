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
 * Service that provides asynchronous loading,expanding and saving of Playlists 
 */

/**
 * Playlist-related functions that may be lengthy and need to be run asynchronously in a Service.
 * The following functions are supported:
 * <p/>
 * ACTION_LOAD: load a Playlist from an external file
 * ACTION_EXPAND: expand or re-expand the current Playlist
 * ACTION_SAVE: save current Playlist to file
 */
public class Audio270395_PlaylistManager extends IntentService {
	/*
	 * Playlist Manager actions
	 */
	/**
	 * Action to load a playlist from a file
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.action.LOAD";
	/**
	 * Action to expand a playlist
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.action.EXPAND";
	/**
	 * Action to save a playlist
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.action.SAVE";
	/**
	 * Action to cancel a playlist operation
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.action.CANCEL";
	
	/*
	 * Details for broadcasts
	 */
	/**
	 * Action for a broadcast indicating that a playlist has been loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Action for a broadcast indicating that a playlist has been expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action for a broadcast indicating that a playlist has been saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/*
	 * Extras for PlaylistManagerService Intents
	 */
	/**
	 * Extra for an Intent containing the PlaylistManager's status
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS";
	/**
	 * Extra for an Intent containing the playlist filename 
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME";
	/**
	 * Extra for an Intent containing whether the playlist should be saved after expanding
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra for an Intent containing the resource file with all filenames 
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra for an Intent containing the resource file with all titles 
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra for an Intent containing the resource file with all descriptions 
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra for an Intent containing the resource file with all track types 
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra for an Intent containing the playlist ID 
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev519044.app753594.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra for an Intent containing the maximum age of a playlist to be usable, for loading
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Shared preferences for this playlist manager
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager";
	/**
	 * Key for shared preference to store the most recent playlist status
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Local broadcaster
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Current Playlist 
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Playlist loader and saver 
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * Playlist builder for (re)expansion
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Current status of playlist activity
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Flag keeping track of cancellation of playlist loading or expansion 
	 */
	private volatile boolean cancelled;

	/**
	 * Create the service with the name of its worker thread 
	 */
	public Audio270395_PlaylistManager() {
		// The name given here is used for the service's worker thread.
		super("Audio270395_PlaylistManager");
	}

	/**
	 * Create an intent that starts this service to perform action Load with the given parameters. 
	 * 
	 * @param context
	 * 			Current context; typically an Activity 
	 * @param filename
	 * 			Name of playlist file to load (and expand) 
	 * @return intent for the Load action
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio270395_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // maximum age of a playlist to be used

        return intent;
    }

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before load so the age is measured against when loading began,
				// not against how long the load took.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A failed or cancelled load sets ERROR_LOADING or CANCELLED_LOADING here. The
				// caller then sends PLAYLIST_NOT_LOADED with that status, or a cancellation error
				// if the loader was cancelled.
				if (!loader.isCancelled() && !loader.hasError()) {
					// loaded successfully
					long age = now - loader.timestamp;
					// A negative age means the stored timestamp is later than now, for example
					// after a clock change, and is treated as stale like an age over the limit.
					// Example: with a limit of 86400000, an age of 90000000 is stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						// leave playlist as null
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the AudioService that we loaded a playlist, unless cancelled
						if (!cancelled) {
							AudioService.setLoadedPlaylist(playlist);
						}
					}
				}
				else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieve and return the most recent playlist status from preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			retval = PlaylistStatus.valueOf(prefs.getString(
					PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return retval;
    }

    /**
     * Get action prefix for this class
     * 
     * @return action prefix
     */
    public static String getActionPrefix() {
    	// Broadcast actions are built from this same string plus ".", so receivers can match any
    	// of them by this prefix.
    	return PREFS_FILENAME + ".";
    }
	
	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the current playlist to file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistFile(playlist);
				if (loader != null) {
					try {
						loader.write(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						// Broadcast that playlist has been saved
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					return;
				}
			}
		}
		// Every path that does not save, including a null playlist, an empty filename or an
		// IOException, ends here with ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * Store the latest playlist status in shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept both in memory and in preferences. Static callers such as isExpanding
		// read only the persisted copy, through readStatus.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a status read right after this call from another
				// component already sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Send a generic error broadcast
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast, so setStatus must be called before sendError
		// for receivers to see the cause.
		broadcast.putExtra(Audio270395_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio270395_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio270395_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Return the current playlist 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Return true if the playlist is expanding (based on latest stored status) 
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if the playlist is loading or expanding (based on latest stored status) 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if the playlist is saving or expanding (based on latest stored status) 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Service overrides 
	 */
	
	/**
	 * Set up the local broadcaster when the service is created 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Make sure we cancel any loading, expanding or saving when service is being destroyed 
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so that a cancel during destroy does not leave a
		// partly written playlist file.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Process the requested playlist action on the service's worker thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports true while the work
				// runs on the worker thread.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This one-day default applies only when the extra is absent. createLoadIntent
				// always puts 0, and loadPlaylist treats 0 or less as no age limit, so a stored
				// playlist of any age is then accepted.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); 
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename,null);
					return;
				}

				// Load
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancelled loader is reported as a cancellation rather than a load error:
				// onStartCommand and onDestroy set its storage state to CANCELLED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			// Cancelled while loading/expanding
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename,null);
	    			return;
				}
				
				// Broadcast that the playlist has been loaded, if successful 
	    		if (playlist != null) {
					// Notify handlers
		 			if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast is sent, so receivers
						// can fetch it through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
    			}
	    		else {
	    			// Broadcast that the playlist has NOT been loaded (because not found or too old)
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status shows the reason the playlist was not loaded: STALE or NOT_FOUND
					// from loadPlaylist, or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
	    		}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist to expand
				final Playlist playlist = currentPlaylist;
				Playlist expansion = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// Find the expansion arrays and whether the playlist should be saved afterwards
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a non-empty filename. A null
					// filename passes this test and is rejected later by savePlaylist, which
					// reports ERROR_SAVING.
					final boolean isSaving = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						
					// A cancel received before expansion begins skips the builder entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					
					// Expand
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descrs = resources.getStringArray(descrsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								expansion = expander.addTracks(files,titles,descrs,types).build();
	 						}
							
						}
					}
					
					if (expander != null && expander.isCancelled()) {
		    			// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
		    			return;
					}
					
					if (expansion != null) {
						// Succeeded
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the AudioService that we expanded a playlist 
						AudioService.setExpandedPlaylist(expansion);

						// Notify handlers
						if (expansion != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expansion replaces the current playlist before listeners are
							// told, so a receiver calling getCurrentPlaylist sees the new one.
							currentPlaylist = expansion;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Save if necessary
						if (isSaving) {
							savePlaylist(expansion, filename);
						}
					}
					else {
						// Failed to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
					return;
				}
				// This is reached only when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get the playlist to save
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Overridden to process the start command in the current thread (to allow us to cancel the other actions) 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// No action to perform
		}
		else {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread. That is why cancelled, loader and expander are volatile, and why the
				// running loader and builder are signalled directly.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf lets onDestroy run and cancel any work still running. A save that is in
				// progress keeps its loader running.
				this.stopSelf();
			}
		}
		// The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
