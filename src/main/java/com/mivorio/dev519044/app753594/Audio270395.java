/*
 * Drives a playlist screen that plays tracks through a bound AudioService and mirrors its state in
 * a seek bar, time labels, a title line and play/pause buttons. onCreate either builds the
 * playlist from resource arrays or asks Audio270395_PlaylistManager to load or expand it. onStart
 * binds the service and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them again. The service connection and the receivers share the playlist and
 * audioService fields and keep them in step. Context-menu actions go through a permission flow
 * whose pending type and index outlive dialogs and system callbacks, and track details pass from
 * dialog 3 to dialog 2.
 */
package com.mivorio.dev519044.app753594;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio270395 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextListener {
	
	private static boolean featureEnabled = true;
	private static MivorioActivity.NavigationHelper mivorioHelper = new MivorioActivity.NavigationHelper();
	
	/**
	 * Lowercases "Audio" and appends "_event", so every call returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
    private int toolbarColor;
    
	/**
	 * A value of -1 means not yet resolved. onCreate fills it in once through AppInfo, and the
	 * share actions use it to name the app when no track text can be built.
	 */
	int appNameResId = -1;
	
	
	/**
	 * Prefix for the audio service broadcasts. The filter built in onStart must list every action
	 * derived from it, or the receiver misses that action.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev519044.app753594.broadcast";
    
    /**
     * Extra keys read from the audio service broadcasts and written into play intents. The same
     * key strings must be used on the sending side for getStringExtra and getIntExtra to find the
     * values.
     */
    private static final String EXTRA_STATE = "com.mivorio.dev519044.app753594.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev519044.app753594.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev519044.app753594.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev519044.app753594.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev519044.app753594.extra.ERROR_MESSAGE";
    
    /**
     * These five actions are the ones AudioServiceReceiver tells apart. BROADCAST_TRACK_CHANGED is
     * registered but falls through without effect.
     */
    private static final String BROADCAST_PLAYER_STATE_CHANGED = BROADCAST_PREFIX + ".STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + ".POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + ".TRACK_CHANGED";

    /**
     * These request codes have two roles. They are the pendingPermissionType values, and they are
     * also the requestCode handed to requestPermissions, so onRequestPermissionsResult can switch
     * on them to pick the RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * A value of -1 in either field means no ringtone request is pending. They are set when a flow
     * starts and survive the write-settings screen round trip with request code 50. Every cancel,
     * deny or completion path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Settings.System.canWrite exists only from API 23 (M). On older releases the manifest
     * permission alone governs writes, so the method reports true and the write-settings step is
     * skipped.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    
    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
     * and that result hides the ringtone menu entry and makes setRingtoneOfType refuse the
     * ringtone type.
     */
    private boolean hasTelephony() {
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    	if (tm == null) {
        	return true;
        }

    	if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        	return false;
        }

    	return true;
    }
    
    
    
    /**
     * Carries the playlist index of the track to play. playTrack, onClick and the
     * download-then-play menu action all put it into their play intents.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev519044.app753594.extra.TRACK_INDEX";

    /**
     * Actions sent back by SetRingtoneService. onStart registers SetRingtoneReceiver for both of
     * them.
     */
    private static final String BROADCAST_SET_RINGTONE_PREFIX = "com.mivorio.dev519044.app753594.SetRingtoneService";
    private static final String BROADCAST_RINGTONE_SET = BROADCAST_SET_RINGTONE_PREFIX + ".RINGTONE_SET";
    private static final String BROADCAST_SET_RINGTONE_ERROR = BROADCAST_SET_RINGTONE_PREFIX + ".ERROR";

    /**
     * Results broadcast by Audio270395_PlaylistManager after a LOAD, SAVE or EXPAND request.
     * PlaylistManagerReceiver branches on each one.
     */
    private static final String BROADCAST_PLAYLIST_PREFIX = "com.mivorio.dev519044.app753594.Audio270395.PlaylistManager";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PLAYLIST_PREFIX + ".broadcast.ERROR";
    
    private static final String NOTIFICATION_ACTIVITY_CHOICE = "fromNotification";
    /**
     * Launch-intent extra holding the index of a track to start. onCreate reads it into
     * autoPlayTrack, with -1 when it is absent.
     */
    private static final String AUTO_PLAY_CHOICE = "AutoPlayTrack";
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_SET_RINGTONE_ERROR.equals(action);
			}
		}
	}
    
    
    /**
     * Second step of setting a sound: it makes sure the app may write external storage. If the
     * permission is missing, the request goes out with the type as its request code, and
     * onRequestPermissionsResult finishes the job. If it is already granted, the type is mapped
     * straight to a RingtoneManager constant and the pending state is cleared at once.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale is true after the user has denied the permission once. An explanation
            // is then shown first, and only its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                	// The request code is read back from pendingPermissionType.
                                	// That value still equals type unless another flow replaced it
                                	// while this dialog was open.
                                	ActivityCompat.requestPermissions(Audio270395.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // An unknown type matches no case, so nothing is set. The pending fields are still
            // cleared below.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    
    /**
     * Used on API 23 and later when canWrite is false. OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult then re-enters
     * requestRingtonePermission with the saved type and index. Cancel, back or dismiss reset the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the "package:" URI opens the
                        // entry for this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev519044.app753594"));
                        // Request code 50 must match the check in onActivityResult, which resumes
                        // the flow only when the grant now holds.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    
    /**
     * Maps one of the three RingtoneManager types to its label for the toasts. Any other value
     * throws IllegalArgumentException, which is why callers pass only those constants.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: labelResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResId);
    }

    /**
     * Validates in a fixed order and returns after the first failure, showing a toast. The order
     * is: storage mounted, playlist present, index valid, item not a live stream, and telephony
     * present for the ringtone type. The work itself is handed to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // A cleared pending index of -1 fails isValidIndex. It therefore yields a null item and
        // the "could not get selected item" toast rather than an exception.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        // A live stream has no fixed file to copy, so it cannot become a ringtone, notification or
        // alarm sound.
        if (item.type.isLiveStream()) {
        	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        	return;
        }

        
        // Only the ringtone type needs a phone radio. Notification and alarm sounds still go ahead
        // on devices whose phone type is NONE.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        	return;
        }
        

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    
    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored. Otherwise the tapped
     * row is played through playTrack.
     */
    @Override
    public final void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName(); getActivityTitleForAnalytics();
    }
    
    /**
     * The group id encodes the action and the item id carries the playlist index.
     * onContextItemSelected decodes both, for example group 2 with id 5 sets track 5 as the
     * notification sound. The menu is left empty for an invalid index.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu contextMenu, int selectedIndex) {
		if (playlist == null || !playlist.isValidIndex(selectedIndex)) {
            return;
        }
		AudioItem item = playlist.getItem(selectedIndex);
		// Track info (group 6) is offered only when the item exists. A null item gets the generic
		// header and only the sound and share entries.
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, matching the check in setRingtoneOfType.
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
    		contextMenu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
    	}
	}

	/**
	 * Item whose details are being fetched for dialog 3. It is saved under "GettingTrackInfo", so
	 * after recreation onCreate treats the fetch as still pending.
	 */
	AudioItem pendingTrackItem;
    /**
     * Path of the last stream whose status lookup failed with code -3 or -1. isNewBadHtml returns
     * false for that same path, so dialog 3 shows plain info without trying again.
     */
    volatile String lastBadHtml;
    /**
     * Contents of track-info dialog 2. They are filled by showTrackInfo or the TrackInfoTask
     * listener and read by onPrepareDialog. They are also saved and restored across recreation so
     * the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK button or by
     * cancel, and while it is true a fresh playlist load in onCreate uses max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType audioType = PlayerType.STREAM;
	
	
	protected LinearLayoutManager layoutManager;
	/**
	 * One-shot request to start track 0 once both the playlist and the service are available. It
	 * is consumed in onServiceConnected or refreshAdapter, whichever finds both first.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the playlist comes from Audio270395_PlaylistManager rather than being built
	 * inline. It decides whether onStop saves and onRestart reloads, and it is kept in the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item. It is saved in instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that refresh progress should be shown even though refreshMenuItem does not exist
	 * yet. onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean refreshProgressShown;
	private MenuItem refreshMenuItem;
	
	/**
	 * Views cached by the lazy setters. onStop nulls seekBar and trackTitleView so the next update
	 * looks them up again.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text put in the title line. The Stopped and now-playing branches compare it with the
	 * no_track string, and it is saved as "StatusText".
	 */
	private String statusText;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Playlist shown in the list. After onServiceConnected finds a matching service playlist, this
	 * may be the very same object the service holds.
	 */
	private Playlist playlist;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	
	/**
	 * Overwritten by applyThemeColors. The shuffle and repeat indicators use accentColor for their
	 * active state and iconTintColor for their idle state.
	 */
	private int accentColor = 0xdfffffff;
	private int iconTintColor = 0xdfffffff;

	
	/**
	 * audioService is read from the binder. serviceBindRequested blocks a second bindService
	 * between the call and onServiceConnected, and onStop unbinds when either flag is set.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	
	/**
	 * Filled in only by cacheServiceConnection. Every cache action falls back to starting
	 * AudioCacheService with an intent while the reference is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheCallback pendingCacheService;
	
	
	
	/**
	 * Each flag gates both the context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    
    
    /**
     * Visibility that the next blink tick applies to the current-time label. Each tick flips it.
     */
    private boolean blinkState = false;
    
    // Toggles the current time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
    	@Override
		public void run() {
    		// The label is looked up lazily and may not exist yet, so a tick before the first
    		// lookup does nothing.
    		if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
	    	    blinkState = !blinkState;
			}
		}
    });
	
    
    
    /**
     * On connect, the player view is refreshed first, and blinking resumes if our playlist is
     * paused. The two playlists are then reconciled, and any pending auto-play runs last because
     * playTrack needs the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service reference comes out of the binder's serviceRef and may be null, which is
            // why the steps below check audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            
            updatePlayerView();     // will restore status text and seek bar position/duration if needed
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
            	startBlinking();
            }

            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that isSameAs ours, its
                // instance is adopted so the list and the player share one position and state. If
                // it holds none, or an empty one, ours is handed over. A different non-empty
                // playlist stays in the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                    	playlist = servicePlaylist;
                        // retryCount is reset to 0 and autoPlay turned off whenever the activity
                        // takes over the service's playlist. Every handover in this class follows
                        // that pattern.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launch intent wins over autoPlayPending. Both are cleared
                // after use, so a reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    
    
    /**
     * On connect, the service switches to "audio_cache.dat" and then merges in this activity's own
     * cache file. The switch must come before the merge so the entries land in the new file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	   	@Override
	   	public void onServiceConnected(ComponentName className, IBinder service) {
	   		ServiceBinder binder = (ServiceBinder) service;
	   		audioCacheService = (AudioCacheService) binder.serviceRef.get();
	   		cacheServiceBound = true;
	   		audioCacheService.switchFile("audio_cache.dat");
	   		audioCacheService.loadAndMergeFile("Audio270395_cache.dat");
	   	}

	   	@Override
	   	public void onServiceDisconnected(ComponentName className) {
	   		cacheServiceBound = false;
	   		pendingCacheService = null;
	   	}
	};
	
	
	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist. That keeps
	 * a track from another playlist from driving these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) {
            	return;
            }

            if (BROADCAST_PLAYER_STATE_CHANGED.equals(action)) {
            	String stateName = intent.getStringExtra(EXTRA_STATE);
            	intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

            	// valueOf throws NullPointerException when the state extra is missing. It throws
            	// IllegalArgumentException when the name matches no PlayerState.
            	switch (AudioService.PlayerState.valueOf(stateName)) {
            	// Preparing shows the pause button, stops any blinking and rewinds the bar and
            	// label to zero before the new track reports its position.
            	case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());    // may be ""
                    }
                    
            		updatePlayPauseButtons(true);
            		hideBlinkingTitle();
                    
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

            	// Stopped clears the title, unless it already shows the no_track text, which is
            	// left in place.
            	case Stopped:
            		resetProgress();
            		updatePlayPauseButtons(false);
            		hideBlinkingTitle();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
            	
            	// Playing runs the full updatePlayerView so the bar maximum, the total time and
            	// the one-second ticker are set for the new track.
            	case Playing:
            		updatePlayerView();
            		updatePlayPauseButtons(true);
            		hideBlinkingTitle();
            		break;
            	
            	// Paused shows the play button and makes the current-time label blink until
            	// another state arrives.
            	case Paused:
	            	updatePlayPauseButtons(false);
	            	startBlinking();
	            	break;

            	default:
            		break;
            	}

            	// All rows are rebound after any state change.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
            	// The position broadcast moves the bar and formats the same value with
            	// TimeFormatter for the label.
            	if (seekBar != null) {
            		int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
            		seekBar.setProgress(seekPosition);
            		setCurrentTimeText(TimeFormatter.format(seekPosition));
            	}
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            	String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
            	// An empty text becomes no_track. A non-empty text while stopped becomes blank
            	// instead, unless the title already reads no_track.
            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
            		nowPlayingText = getString(R.string.no_track);
            	}
            	else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
            	setTrackTitleText(nowPlayingText);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
            	String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            	if (errorMessage != null) {
            		setTrackTitleText(errorMessage);
            	}
            }
        }
    }
    
    
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override public void onReceive(Context context, Intent intent) {
	    }
	}

    
    /**
     * Stores the first fully visible row in this activity's own preferences, together with the
     * player state and current index. refreshAdapter scrolls back to that "listIndex".
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. commit writes synchronously, so the values are on disk before the call returns.
     */
    private void savePlaylistState()
    {
    	if (layoutManager != null)
    	{
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
            	SharedPreferences.Editor editor = prefs.edit();
            	if (editor != null)
            	{
            		editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
            		editor.commit();
            	}
            }
    	}
    }
    
    @Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    } 
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    
	/**
	 * A primary color of -1 means none was extracted, and the controls keep their background. The
	 * accent value, including -1, always goes through applyThemeColors.
	 */
	@Override protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
	        toolbarColor = primaryColor;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControls != null) {
	        	musicControls.setBackgroundColor(toolbarColor);
	        }
		}
		applyThemeColors(accentColor);
    }
    
    
    /**
     * Resolves accentColor and iconTintColor and tints the controls. Transport buttons and time
     * and title text get the accent. The shuffle and repeat indicators get the icon tint, which
     * updateShuffleIndicator and updateRepeatIndicator later switch to the accent when active.
     */
    private void applyThemeColors(int accentColor) {
    	// The value -1 asks for the toolbar theme's text color. Without a toolbar_theme attribute,
    	// the previous accentColor is kept.
    	if (accentColor == -1) {
    		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    		if (toolbarTheme != 0) {
    			accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
    			this.accentColor = accentColor;
    		}
    	}
    	else {
    		this.accentColor = accentColor;
    	}
    	
    	// The icon tint starts as the accent. When the toolbar theme exists it becomes that
    	// theme's secondary text color, computed against the accent.
    	iconTintColor = this.accentColor;
    	
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.accentColor);
		}
		
		ImageView imageView;
		
    	imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
        	imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        	imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
    }

    
    /**
     * Builds the share text as title, then the non-empty artist, album and year in brackets
     * separated by commas, then the URI if it is shareable. For example, title "Song", artist "A"
     * and album "B" give "Song (A, B)". With no title, only the URI is used and the metadata is
     * skipped. The result is wrapped in the listening_to string, or empty when there is nothing.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String text = "";
    	
    	
    	if (item != null) {
    		String title = item.title;
    		if (title == null || title.length() <= 0) {
    			text = item.path;
    			if (text == null || text.length() <= 0) {
    				text = "";
    			}
    		}
    		else {
    			String artist = item.author;
    			String album = item.album;
    			String year = item.year;
    			
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			

    			
    			if (!hasArtist && !hasAlbum && !hasYear) {
    				text = title;
    			}
    			else {
    				text = title + " (";
    				if (hasArtist) {
    					text += artist;
    					if (hasAlbum) {
    						text += ", " + album;
    						if (hasYear) {
            					text += ", " + year;
            				}
    					}
    					else if (hasYear) {
        					text += ", " + year;
        				}
    				}
    				else if (hasAlbum) {
    					text += album;
    					if (hasYear) {
        					text += ", " + year;
        				}
    				}
    				else if (hasYear) {
    					text += year;
    				}
    				text += ")";
    			}
    			
    			
    			if (item.isUrl()) {
    				if (text.length() > 0) {
    					text += " ";
    				}
    				text += item.path;
    			}
    		}
    	}
    	return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    
    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before any playlist is bound. Saved state is restored
     * before the playlist load is chosen, because that choice reads showingTrackInfo and the
     * pending item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio270395_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
            	stub.setVisibility(View.GONE);
            }
        }

        
        // The fields may already hold views, so they are looked up only when still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. It is used without a null check here and in
        // playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
        	appNameResId = AppInfo.getAppNameResId(this);
    	}

        boolean trackInfoPending;
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoPending;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	// A saved pending item means a fetch was interrupted by recreation. It counts as
        	// pending track info, which makes the playlist load below use max age 0.
        	pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackItem != null) {
        		trackInfoPending = true;
            }
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	// The restored text is written back to the title straight away, so the screen shows it
        	// before the service reconnects.
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitleText(statusText);
        	}
        	
        	refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
        	trackInfoPending = false;
        }
        
        
        Intent intent = getIntent();
        if (intent != null) {
        	// The launch intent's index is kept until the service and the playlist are both ready.
        	// The value is -1 when absent.
        	autoPlayTrack = intent.getIntExtra(AUTO_PLAY_CHOICE, -1);
        	intent.getBooleanExtra(NOTIFICATION_ACTIVITY_CHOICE, false);
        }
        
        
        autoPlayPending = false;
        
        
        
        // When the manager is not already loading or expanding, the playlist is either requested
        // from it or built inline. When it is busy, its broadcast will deliver the playlist
        // instead.
        if (!Audio270395_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio270395_track_types, R.array.Audio270395_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
            	// Normally a saved playlist up to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is
            	// accepted. While track info is showing or pending, max age 0 is passed instead.
            	loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
            	// A non-expandable playlist is built synchronously from the four track resource
            	// arrays, with the stored shuffle and repeat modes. It is bound to the list right
            	// away.
            	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            	builder.name = "Audio270395/playlist_753594_519044_270395";
            	Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio270395_track_files, R.array.Audio270395_track_titles, R.array.Audio270395_track_descriptions, R.array.Audio270395_track_types);
            	tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            	tracksBuilder.shuffleMode = getShuffleMode();
            	tracksBuilder.repeatMode = getRepeatMode();
            	tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();
            	refreshAdapter();
            }
        }
        else {
        	// On a fresh start, whether the playlist is expandable is still computed. After
        	// recreation the saved values are kept, and a running expansion restarts the refresh
        	// progress.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio270395_track_types, R.array.Audio270395_track_files);
                needRefreshAction = playlistExpandable;
        	}
        	if (Audio270395_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        
        // The value -1 makes applyThemeColors take the toolbar theme's text color until
        // onToolbarSwatchReady supplies a real accent.
        applyThemeColors(-1);
    }

    
    /**
     * The stored "REPEAT_MODE" name defaults to OFF, so whenever preferences exist the result
     * comes from them. The playlist, the service and finally OFF are used only when getPrefs
     * returns null. valueOf throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            return playlist.repeatMode;
        }

        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode under the key "PLAYLIST_MODE", with SEQUENTIAL as the stored
     * default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        }

        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

	@Override
    protected void onResume() {
        super.onResume();
	}

	@Override
    protected void onDestroy() {
		
		// A running metadata or status task is cancelled so its listener does not post into a
		// destroyed activity.
		if (currentInfoTask != null) {
    		currentInfoTask.cancel(true);
    		currentInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
    	super.onDestroy();
    }

	/**
	 * Listeners may call this from a task callback. The dialog work is posted to handler, which
	 * was created with the activity, so showDialog and removeDialog run on that thread. Progress
	 * dialog 3 is removed before info dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		currentInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post( new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    
                    String shoutcast;
                    // Both null and the LoadResult.empty() instance show only the item's title,
                    // with no status section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        // A non-empty current song is added under the title after two line
                        // separators. For example "Station", a blank line, then "Now song".
                        trackInfoTitle = result.getCurrentSong().length() > 0 ? item.title + eol + eol + result.getCurrentSong() : item.title;
                        // A non-zero status selects the online text. Listener counts and the
                        // bitrate follow on separate lines.
                        shoutcast =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + eol + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + eol + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(2);
                    isNewBadHtml(item.path);
                }
            });
		}
	}
    
    
    
    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back and outside touches, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    
    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

    		if (toast != null) {
    			toast.setText(message);
                toast.show();
    		}
    	}
    }
	
	/**
	 * Managed dialogs are created once per id and refreshed by onPrepareDialog each time they are
	 * shown. Id 2 is the track-info dialog and id 3 is the progress shown while details load.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog also cancels the fetch. Otherwise the fetch would
			// still open dialog 2 when it finished.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (currentInfoTask != null) {
						currentInfoTask.cancel(true);
						currentInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * For id 2, each of the artist, album, year, status and description sections shows its
	 * heading, divider and text only when the field is non-empty. For id 3, a fetch is started for
	 * pendingTrackItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title shows track_has_no_title instead.
					String message = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(message);
				}
				
				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Scrolling is posted so it runs after layout, when the text has a
							// height. A saved offset such as 240 is only reachable at that point.
							scrollview.post(new Runnable() {
							    @Override public void run() {
							        scrollview.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				}
				else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case 3:
			final AudioItem item = pendingTrackItem;
			// With no pending item there is nothing to fetch. Removing the dialog is deferred
			// until after this prepare call returns.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
		                @Override public void run() {
		                    removeDialog(3);
		                }
		            });
				}
			}
			else if (item.type.isLiveStream()) {
				// A live stream gets a status lookup, unless its path is the one that last failed.
				// In that case plain info is shown at once.
				if (isNewBadHtml(item.path)) {
					pendingTrackItem = item;
					StreamStatusTask.Listener listener = new StreamStatusTask.Listener() {
						@Override
						public void onStatusLoaded(LoadResult result) {
							showTrackInfo(item, result);
						}
						@Override
						public void onError(String text, int code) {
							// Codes -3 and -1 record the path, so asking again for the same stream
							// skips the lookup. Either way the dialog still opens with plain info.
							if (code == -3 || code == -1) lastBadHtml = item.path;
							showTrackInfo(item, LoadResult.empty());
						}
					};

					StreamStatusTask task = new StreamStatusTask(listener);
					currentInfoTask = task;
					task.execute(new String[] { item.path });
				}
				else {
					showTrackInfo(item, LoadResult.empty());
				}
			}
			else {
				// For a non-stream item, tag data is read from an asset descriptor or from the
				// remote path. The listener then posts the result into dialog 2.
				pendingTrackItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
						currentInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override public void run() {
									removeDialog(3);
									// An empty tag title falls back to the playlist title. Artist,
									// album and year are shown exactly as the task returned them.
									trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentInfoTask = task;
                    try {
                    	// Assets live under the playlist folder when there is one. For example
                    	// folder "music" and path "a.mp3" open "music/a.mp3".
                    	String assetName = item.path;
                    	String folder = playlist.folder;
                    	if (folder != null && !"".equals(folder)) {
                    		assetName = folder + "/" + assetName;
                    	}
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor. The dialog is then shown with only the item's own fields.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
					} catch (IOException e) {
						e.printStackTrace();
						currentInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post( new Runnable() {
				                @Override public void run() {
				                    showTrackInfo(item, null);
				                }
				            });
						}
					}
				}
				else {
					RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    currentInfoTask = task;
					task.execute(new String[] { item.path });
				}
			}
			break;
		}
	}
	
    
    /**
     * The runnable is assigned in an instance initializer so it can post itself. While the service
     * is playing it reschedules every 1000 ms through the seek bar. It stops once isPlaying is
     * false or the service or the bar is gone.
     */
    private Runnable progressRunnable;
    { progressRunnable = new Runnable() {
        @Override public void run() {
        	if (audioService != null) {
	        	if (seekBar != null) {
	                int seekPosition = audioService.getPosition();
	                if (seekPosition != -1) {
	                	seekBar.setProgress(seekPosition);
	                	setCurrentTimeText(TimeFormatter.format(seekPosition));
	                }
	                else {
	                	seekBar.setProgress(seekPosition);
	                	setCurrentTimeText("0:00");
	                }
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressRunnable, 1000);
	                }
				}
			}
        }
    }; }
    
    
    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }
    
    
    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }
    
    
    /**
     * statusText is recorded even when the title view does not exist yet. The text is then applied
     * later when the view is looked up.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
    	if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
    
    
    /**
     * Created while the activity is constructed, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Blinking may have left the label invisible, so after stopping the controller the label is
     * made visible again.
     */
    private void hideBlinkingTitle() {
    	if (blinkController != null && currentTimeView != null) {
	    	blinkController.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    private void startBlinking() {
    	if (blinkController != null) {
    		blinkController.start();
    	}
    }
    
    private void resetProgress() {
    	if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    
    /**
     * Central guard for the receivers, the buttons and updatePlayerView. It is true only when the
     * service's playlist isSameAs the one on screen.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    
    /**
     * False when there is no cache service or the name is empty. Otherwise it checks that the file
     * exists at the path the cache service maps the name to.
     */
    private boolean hasCachedFile(String fileName) {
    	return audioCacheService != null && fileName != null && fileName.length() > 0
    			&& new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    
    /**
     * Exactly one of play and pause is visible. Playing counts only when the service plays this
     * screen's playlist, so another playlist's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
        	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
	    	if (isPlaying) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
	    }
    }
    
    protected RecyclerView recyclerView;
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270395_activity_title);
    }
    
    
    /**
     * The playlist is passed through a static setter before the SAVE intent starts the manager.
     * Completion arrives as BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.action.SAVE", null, this, Audio270395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", "Audio270395_playlist.json");
        Audio270395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * An empty playlist with the current modes and the class name as id is registered as the
     * target. The four track resource arrays are then sent in the intent. The manager fills the
     * target, saves it because SAVE_AFTER_EXPANDING is true, and answers with
     * BROADCAST_PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270395_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio270395/playlist_753594_519044_270395";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio270395_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270395_track_files);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270395_track_titles);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270395_track_descriptions);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270395_track_types);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", "Audio270395_playlist.json");
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    
    /**
     * Asks the manager for the saved playlist file, accepting one no older than maxAgeMillis. A
     * LOADED broadcast installs it, and a NOT_LOADED broadcast triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270395.PlaylistManager.action.LOAD", null, this, Audio270395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", "Audio270395_playlist.json");
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    // Without a refresh item yet, remembers to start the progress once the menu is created
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        }
        else {
            refreshProgressShown = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not restart the progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * The adapter is created on the first call and afterwards only given the new playlist, then
     * the list scrolls back to the saved "listIndex". Pending auto-play starts only if the service
     * is stopped, or paused on a different playlist. The request is consumed either way, so a
     * service already playing is never interrupted.
     */
    private void refreshAdapter() {
    	if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270395));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(index);
            }
        }
        
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
        		boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
        			playTrack(autoPlayTrack);
        		}
        		
        		autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
            	boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            	if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
        			playTrack(0);
        		}
            	
            	autoPlayPending = false;
            }
        }
    }

    
    /**
     * Hands a reloaded playlist to the service without losing its place. If the service holds a
     * playlist that is not isSameAs the new one, nothing changes. Otherwise the current index is
     * carried over, or found again from the service's current item. The service's state is copied
     * across before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.getLock();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // When the old index no longer points at what the service is playing, the item
                    // is searched for in the new list by identity and then by path. For example an
                    // item at index 2 that moved to index 5 becomes current index 5.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(currentItem.path);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1 and fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before playlist is replaced. It is true when the service has no
                // playlist or plays one matching the old playlist, and then the service is
                // switched to the new one below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the new playlist is installed. The stored preferences,
                // or the old playlist as a fallback, therefore override whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio270395_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                	syncServicePlaylist(playlist);

                    refreshAdapter();
                    
                    updateModeIndicators();
                    
                    // The playlist is saved again after loading, so the file carries the reapplied
                    // modes.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerView();
                    
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    	startBlinking();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio270395_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                	syncServicePlaylist(playlist);

                    refreshAdapter();
                    
                    updateModeIndicators();
                    
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when the manager delivered no playlist, so the refresh progress never
                // stays on after an expansion ends.
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING has an effect, which is to stop the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    
    /**
     * OFF uses the plain repeat icon in the idle tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent, so the color shows whether repeat is active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only re-tints with the accent and keeps the drawable already set. SEQUENTIAL and any
     * other mode reset the icon in the idle tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Turning shuffle on reorders the screen's playlist. The service's copy is reordered only if
     * its order differs. When both are the same object, hasSameOrder is true, so it is not
     * shuffled a second time. The mode is persisted under "PLAYLIST_MODE", which getShuffleMode
     * reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * The mode is applied to the service and the playlist and then persisted under "REPEAT_MODE".
     * A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * A named preferences file, separate from the activity-private getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.dev519044.app753594.AudioActivity", MODE_PRIVATE);
    }

    
    /**
     * The item comes from the adapter, so index is an adapter position. Nothing is played when the
     * adapter or the service is missing. The playlist is handed over before the play intent is
     * sent, so the service resolves the index against this list.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = adapter != null ? adapter.getItem(index) : null;
        
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

	        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
	        startService(playIntent);

	        trackTitleView = null;	// force updatePlayerView to run
	        
	        // When not yet bound, the play intent itself is used to bind. onServiceConnected then
	        // refreshes the view.
	        if (!serviceBound) {
	        	serviceBindRequested = true;

	            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	        }
	        else {
	            updatePlayerView();
	        }
        }
    }
    
    
    /**
     * Returns false for a null URL or for the path that last failed, which makes dialog 3 skip the
     * status lookup.
     */
    private boolean isNewBadHtml(String url) {
    	return url != null && !url.equals(lastBadHtml);
    }
    
    
    /**
     * When the service plays this screen's playlist, the bar is enabled and the maximum, title,
     * position and total time are set from the service, and the ticker starts if playing.
     * Otherwise the bar is disabled and every label resets to idle. The bar is looked up fresh
     * each call because onStop clears it.
     */
    private void updatePlayerView() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
        	seekBar.setEnabled(true);
        	
        	
        	if (audioService.hasTrack()) {
        		seekBar.setMax(audioService.getDuration());
        		
       		
        		// The service's now-playing text replaces the title only when the title view is
        		// not cached, no status is recorded, or it reads no_track. Error text set by a
        		// broadcast survives a refresh.
        		if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
        		}
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int fullDuration = audioService.getDuration();
                // A duration of -1 shows "0:00". Otherwise it is formatted with TimeFormatter, for
                // example 125000 ms becoming a label like "2:05".
                setTotalTimeText(fullDuration != -1 ? TimeFormatter.format(fullDuration) : "0:00");
                                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        	else {
        		seekBar.setProgress(0);
            }
        	
            SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
            {

              @Override
              public void onStopTrackingTouch(SeekBar seekBar)
              {
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar)
              {
              }

              @Override
              public void onProgressChanged(SeekBar seekBar, int progress,
            		  boolean fromUser)
              {

                  // Only user drags seek. Progress set from broadcasts and the ticker arrives with
                  // fromUser false and is not sent back to the service. The label still follows
                  // the drag even when this playlist is not the one playing.
                  if ( fromUser ) {
                	  if (audioService != null) {
                		  if (isPlayingCurrentPlaylist()) {
                			  audioService.seekTo(progress);
                		  }
                		  setCurrentTimeText(TimeFormatter.format(progress));
                	  }
                  }
              }
            };

            seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
        	// Playback of another playlist, or no service, leaves the controls in the idle state
        	// with no_track shown.
        	seekBar.setEnabled(false);
        	seekBar.setProgress(0);
        	updatePlayPauseButtons(false);
        	setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            hideBlinkingTitle();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.notifyDataSetChanged();
        	}
       }
    }
    
    
    /**
     * Rotation recorded in onCreate. The value -1 means it was never read.
     */
    private int displayRotation = -1;
    
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	/**
	 * Index from the launch intent to play once ready. The value -1 means none.
	 */
	private int autoPlayTrack = -1;
    
    
    @Override
    protected boolean isParentReachable()
	{
		return mivorioHelper.canReachParent(this, "material");
	}
	
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent activities are listed in the activity_000_classes string array.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen. If the grant now holds and a request is
		// pending, the storage step runs. Otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestRingtonePermission(pendingPermissionType, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
				getEventName(); getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap advances the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
			// ALL_TRACKS, ALL_TRACKS back to OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no playlist index, so it is left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 4 and 6 come from onCreatePlaylistItemContextMenu. Groups 11 to 19 carry download,
		// cache and transport actions, all keyed by the playlist index in the item id.
		int groupId = item.getGroupId();
		switch (groupId) {
			// Stores the item and shows progress dialog 3. Its onPrepareDialog picks the right
			// fetch and then opens dialog 2.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Each sound type first needs the write-settings grant on API 23 and later. Only then
			// does it go to the storage permission step.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, itemId);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_ALARM, itemId);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// An empty share text falls back to "listening to" with the app name.
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Downloads a track and then plays it. The play intent is wrapped in a PendingIntent
			// for the cache service, together with the playlist id, the manager's action prefix,
			// the title and a second PendingIntent that reloads the saved playlist. Each
			// PendingIntent gets its own IdGenerator request code, so an earlier one with the same
			// intent is not matched and reused.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev519044.app753594.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYLIST_MANAGER_PREFIX", Audio270395_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev519044.app753594.extra.TITLE", title);
						}
						Intent loadIntent = Audio270395_PlaylistManager.createLoadIntent(this, "Audio270395_playlist.json");
						playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise AudioCacheService is
						// started with a DOWNLOAD intent carrying the same URI and autoplay
						// intent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.path, false, true, pendingPlayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev519044.app753594.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", audioItem.path);
							downloadIntent.putExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(downloadIntent);
						}
						getEventName(); getActivityTitleForAnalytics();
					}
				}
				break;
			// Download only, without autoplay, by the same two routes as group 11. Live streams
			// and items that are not downloadable are skipped.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.path);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev519044.app753594.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", audioItem.path);
							downloadIntent.putExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.path);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName(); getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this playlist and itemId is its
			// current index. A menu opened on another row does nothing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// The saved progress for the item's key is set to 0. If it is the track now playing,
			// it also seeks to 0. Rows are rebound only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemKey(itemId), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getItemKey(itemId), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// The cached file is deleted directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.path);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev519044.app753594.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", audioItem.path);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item always shows as an action with its icon. Otherwise
		// it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed. A progress request deferred by
		// startRefreshAnimation is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Repeat items need a playlist. The shuffle items leave processed false, so the superclass
        // still sees them after the mode is set.
        boolean processed = false;

    	switch (item.getItemId())
    	{
    		case R.id.repeat_mode_all:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
    			break;
    			
    		case R.id.repeat_mode_off:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
    			break;
    			
    		case R.id.repeat_mode_single:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
    			break;
    			
    		case R.id.goto_current_track:
			{
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
            }
            break;
    			
    		case R.id.refresh:
    			
                // The list position is saved before expanding, so refreshAdapter scrolls back to
                // it when the expanded playlist arrives.
                savePlaylistState();
    			expandPlaylist();
                getEventName(); getActivityTitleForAnalytics();
                processed = true;
                break;
                
    		case R.id.shuffle_mode_off:
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			processed = false;
    			break;
    			
    		case R.id.shuffle_mode_on:
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			processed = false;
    			break;
    			
    		case R.id.share:
                // The service's now-playing text is preferred, except the no_track text, followed
                // by the URL of the current item if it is one. Without a track, the text is built
                // from the playlist's current item. If both come out empty, the app name is used.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.path;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
    			break;
    			
    		case R.id.stop:
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    		
	    		processed = true;
	    		break;
    	}
    	
    	if (!processed) {
    		if (super.onOptionsItemSelected(item)) {
    			return true;
    		}
    		else {
	    		return false;
	    	}
    	}
    	else {
    		return true;
    	}
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item that matches the current mode, so the menu reflects changes made
		// with the indicator buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * The metadata or status task in flight. It is cancelled in onDestroy or when dialog 3 is
	 * cancelled, and cleared by the listeners when they finish.
	 */
	AsyncTask currentInfoTask;
	private View trackInfoView;

	
	
    @Override
	protected void onPause() {
		super.onPause();
		
		// The list position is stored on every pause so refreshAdapter can restore it later.
		savePlaylistState();
		
		retainingInstance = false;
	}
    
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Only expandable playlists are refreshed. An EXPANDED status starts another expansion. A
    	// SAVED status loads the file with a one-day max age, and any other status does nothing.
    	if (playlistExpandable) {
    		AdHelper.reset();
    		PlaylistStatus status = Audio270395_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(DateUtils.DAY_IN_MILLIS);
    		}
    	}
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The scroll offset is read from the live dialog view. Every key here must match a read in
    	// onCreate.
    	if (pendingTrackItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// The service is bound with the START action only when neither bound nor already
    	// requested. Receivers are registered once, guarded by their null fields. updatePlayerView
    	// shows idle controls until the connection arrives.
    	audioType = PodcastPreferences.getPlayerType(this);
    	
    	if (!serviceBound && !serviceBindRequested) {
    		serviceBindRequested = true;
    		Intent intent = new Intent("com.mivorio.dev519044.app753594.audio.action.START", null, this, AudioService.class);
    		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter(BROADCAST_PLAYER_STATE_CHANGED);
    		filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    		filter.addAction(BROADCAST_POSITION_CHANGED);
    		filter.addAction(BROADCAST_TRACK_CHANGED);
    		filter.addAction(BROADCAST_ERROR);
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
    	}
    	
    	if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
    		filter.addAction(BROADCAST_SET_RINGTONE_ERROR);
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    		}
    	}
    	
    	if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
    		filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		filter.addAction(BROADCAST_PLAYLIST_SAVED);
    		filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
    		filter.addAction(BROADCAST_PLAYLIST_ERROR);
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
    			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    		}
    	}
    	
    	updatePlayerView();
    }
    
    
	@Override
    protected void onStop() {
    	super.onStop();

    	// An expandable playlist is saved unless the manager is already saving or expanding, so
    	// two writes do not overlap.
    	if (playlistExpandable && !Audio270395_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
    	
    	
    	if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    	
    	
    	// A bind that has not connected yet is still registered, so it is undone as well, and both
    	// flags are reset for the next onStart.
    	if (serviceBound || serviceBindRequested) {
    		unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
    	}
    	

    	if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    	

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
	    	

        
        // The cached views are dropped so the next lookup finds fresh views. Stopping the refresh
        // animation clears any deferred progress.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
	
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	
	private CacheSyncTask cacheSyncTask;
	
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type chosen in requestRingtonePermission. On a grant,
        // the saved index is set as that type. The pending fields are cleared afterwards whatever
        // the result.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOfType(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

	
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	
	/**
	 * Reconciles cache entries for every playlist item with the files on disk and with the
	 * player's state, and reports whether anything changed. The activity field must be set before
	 * execute, because doInBackground dereferences it. The loops stop early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio270395 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isWifiOnly();
                
                if (activity.audioService != null) {
                    final boolean playlistIsBeingManaged = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), so no item counts as current.
                    final AudioItem currentItem = playlistIsBeingManaged ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int numItems = activity.playlist.size();
                    for (int i=0 ; i<numItems && !isCancelled() ; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                        	String uri = item.path;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                        	if (activity.audioCacheService.isInCache(uri)) {
                        		CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        		// A downloaded entry loses its flag when caching is off or its
                        		// file is gone.
                        		if (cacheItem.downloaded) {
                                	if (!(cacheEnabled && activity.hasCachedFile(cacheItem.localPath))) {
                                		activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                        		}
                        		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        			if (cacheEnabled && activity.hasCachedFile(cacheItem.localPath)) {
                        				activity.audioCacheService.setItemFlag(uri, true);
                        			}
                        			else {
                        				activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        			}
                        			changed = true;
                        		}
                        		
                        		CacheItem.CacheState fileState = cacheItem.state;

                        		// Queued entries start downloading when autoDownload is set,
                        		// provided they are downloadable and not live streams.
                        		if (autoDownload && fileState == CacheItem.CacheState.QUEUED) {
                        			if (item.isDownloadable() && !item.type.isLiveStream()) {
                        				activity.audioCacheService.download(item.path);
                        			}
                        		}
                        		else if ((fileState == CacheItem.CacheState.PLAYING || fileState == CacheItem.CacheState.STREAMING)
                        				&& (!playlistIsBeingManaged || !isCurrentItem)) {
                        			activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                        			changed = true;
                        		}
                        	}
                            
                            
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged because of the continue.
                            if (playlistIsBeingManaged && isCurrentItem) {
                                CacheItem.CacheState cacheItemState;
                                if (activity.audioService.isPlaying()) {
                                    cacheItemState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheItemState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, cacheItemState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flag is reconciled, with the same
                    // rules as above. Entries needing no change skip the changed flag through
                    // continue.
                    int numItems = activity.playlist.size();
                    for (int i=0 ; i<numItems && !isCancelled() ; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                        	String uri = item.path;
                        	if (activity.audioCacheService.isInCache(uri)) {
                        		CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        		if (cacheItem.downloaded) {
                                	if (cacheEnabled && activity.hasCachedFile(cacheItem.localPath)) {
                                		continue;
                                    }
                                	activity.audioCacheService.setItemFlag(uri, false);
                        		}
                        		else {
                        			if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                        				continue;
                        			}
                        			if (cacheEnabled && activity.hasCachedFile(cacheItem.localPath)) {
                        				activity.audioCacheService.setItemFlag(uri, true);
                        			}
                        			else {
                        				activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        			}
                        		}
                        		changed = true;
                        	}
                        }
		            }
                }
            }
            
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are rebound only when doInBackground reported a change and the task was not
            // cancelled.
            Boolean notify = (Boolean) result;
            if (!isCancelled() && notify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            
        }
    }
	
}
