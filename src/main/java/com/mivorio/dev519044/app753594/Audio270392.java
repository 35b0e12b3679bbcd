/*
 * Shows one audio playlist, drives playback through a bound AudioService, and offers per-track
 * actions such as setting a track as a ringtone, notification or alarm sound, sharing it, showing
 * its metadata and managing cached downloads. The playlist is built straight from resource arrays,
 * or, when it is expandable, loaded, expanded and saved by Audio270392_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist that is then synced into the
 * service. onStart binds the service and registers three local receivers, and onStop undoes both.
 * AudioServiceReceiver and progressUpdater keep the seek bar, time texts, title and play/pause
 * buttons in step with the service. Almost every method reads the shared playlist and audioService
 * fields, so playback actions do nothing until onServiceConnected has set audioService. Shuffle
 * and repeat modes are stored in shared preferences and written to both the local playlist and the
 * service's playlist.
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
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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

import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows.
 */
public class Audio270392 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemContextListener
{	
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAppNameResId, and the share
     * actions use it to fall back to the app name when no track text is available.
     */
    int themeId = -1;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Set true when the activity hands over a non-configuration instance and set back to false in
	 * onPause.
	 */
	private boolean retainingConfig;
    /**
     * -1 means no sound request is pending. This field and pendingTrackIndex carry a ringtone,
     * notification or alarm request across the settings screen, the rationale dialog and the
     * permission result. Each of those paths clears both back to -1 once the request is used,
     * denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation then, and the flag is also kept in the saved
     * instance state.
     */
    private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that has to be expanded by the playlist
	 * manager rather than built in place; it selects the load, restart and save paths.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences in every onStart, so this starting value only lasts until
	 * the first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheCallback cacheTracker;
	private Toast toast = null;

    private SeekBar seekBar;

	private TextView totalTimeView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;

    /**
     * applyThemeColors overwrites both colours in onCreate and again when a toolbar swatch
     * arrives. normalColor tints active controls, and dimColor tints shuffle and repeat when they
     * are off.
     */
    private int normalColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, with -1 meaning none. It is used once, by
	 * refreshList or onServiceConnected, and then reset to -1 so rotation or rebinding does not
	 * start the track again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 is played as soon as both a playlist and the
	 * service are available. onCreate always starts it at false.
	 */
	private boolean pendingAutoPlay;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;

    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;

    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The trackInfo fields hold the text of the track info dialog. onSaveInstanceState saves them
	 * and onCreate restores them, so onPrepareDialog can refill the dialog after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Toggled on each blinker tick, so currentTimeView alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	//	Use BlinkController to make the time text blink like an alarm clock
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
	 * Metadata is not fetched for a stream whose address equals this value.
	 */
    volatile String lastBadHtml;

    /**
     * The metadata task that is running, or null. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and it is cleared when results arrive, so at most one lookup
     * is tracked at a time.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * Created with the activity on the main thread, and used to post dialog and field updates from
	 * task callbacks back onto that thread.
	 */
	private final Handler handler = new Handler();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: views are wired first, then saved state is restored, then the
		// playlist is loaded or built, because refreshList and setTrackTitle need the recycler and
		// title views to exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio270392_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// findViewById gives null for the stub once it has been inflated or when the layout has
		// none. With NO_ID the inflated root keeps the id set in the music_controls layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields that updatePlayPauseButtons also fills lazily, which is
		// why each lookup is guarded by a null check.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(Audio270392.this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio270392.this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio270392.this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio270392.this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio270392.this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio270392.this);
		}

        // The layout must contain R.id.recycler: recyclerView is used without a null check here
        // and in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }
        // True when a track info lookup was still pending when state was saved. It shares the zero
        // max-age path below with showingTrackInfo.
        boolean gettingTrackInfo = false;

        // These keys match those written in onSaveInstanceState. "GettingTrackInfo" is only
        // present when a lookup was pending, so a null parcelable means none was.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so that a refresh animation or refresh item from before recreation comes
			// back when the menu is rebuilt.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// Only the "AutoPlayTrack" extra affects this activity; the result of reading
			// "fromNotification" is not stored.
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is idle, the playlist is either loaded asynchronously if expandable,
		// with results arriving through PlaylistManagerReceiver, or built and shown at once from
		// the resource arrays. When the manager is already working, this branch only restores
		// flags and waits for its broadcast.
		if (!Audio270392_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio270392_track_types,
                    R.array.Audio270392_track_files
		    );

            if (playlistExpandable) {
				needRefreshAction = true;
				// See if current playlist is expired
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Don't refresh right away when activity is recreated
                    maxAgeMillis = 0;
                }
				loadPlaylist(maxAgeMillis);
			} else {
                // name, source, modes and id match what expandPlaylist sets, so a built playlist
                // and an expanded one carry the same identifying fields.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio270392/playlist_753594_519044_270392";
                builder = builder.addTracks(this,
                        R.array.Audio270392_track_files,
                        R.array.Audio270392_track_titles,
                        R.array.Audio270392_track_descriptions,
                        R.array.Audio270392_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshList();
			}
		} else {
			// On recreation the flags were already restored from the bundle; they are only worked
			// out again from the resources on a fresh start.
			if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this,
	                    R.array.Audio270392_track_types,
	                    R.array.Audio270392_track_files
			    );
				needRefreshAction = playlistExpandable;
			}
			// An expansion started by an earlier instance is still running, so the refresh spinner
			// is shown again until PLAYLIST_EXPANDED or an expansion error arrives.
			if (Audio270392_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make hardware +- buttons control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ads
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Only the display rotation is recorded; a missing display leaves rotation at -1.
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text colour from the toolbar theme, since no
        // swatch colour exists yet.
        applyThemeColors(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected boolean isParentReachable() {
		// Delegates to the shared static NavigationHelper with the "material" key.
		return parentResolver.canReachParent(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270392_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		// Only an expandable playlist is reloaded after the activity returns from the stopped
		// state. EXPANDED status triggers another expansion and SAVED status a load with a one-day
		// maximum age. Any other status, such as one still in progress, leaves the playlist as it
		// is.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			// See what state the playlist is in
			PlaylistStatus status = Audio270392_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onPause() {
		// savePosition runs on every pause, so the scroll position and track index are stored
		// before the activity can be killed in the background.
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled before the fields are cleared, so a late callback no longer has a
		// pending item to show.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause clears the mark again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the persisted modes each time the menu opens. Any
		// shuffle mode other than SEQUENTIAL marks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem markItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (markItem != null) {
					markItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Starts at "off", so a mode value not covered by the switch still checks the off
				// entry.
				int stateId = R.id.repeat_mode_off;

				switch (mode) {
					case ALL_TRACKS:
						stateId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						stateId = R.id.repeat_mode_single;
						break;
					case OFF:
						stateId = R.id.repeat_mode_off;
						break;
				}

				MenuItem markItem = subMenu.findItem(stateId);

				if (markItem != null) {
					markItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is forced into the toolbar with its own icon.
		// Otherwise it is removed, so onOptionsItemSelected never receives it.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while the refresh action is wanted, so the animation
		// helpers act on a live item. Starting the animation here covers requests made before the
		// menu existed, which progressRunning recorded.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
        // handled decides whether the item is consumed here or also handed to the superclass at
        // the end.
        boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				break;
        // Share text comes first from the service's track: its now-playing text, unless empty or
        // equal to no_track, followed by the path for URL items. Without a service track, the
        // local playlist's current item goes through getNowPlayingText. With neither, the text
        // names the app, as in listening_to with the app name.
        case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
					String shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(com.mivorio.dev519044.app753594.R.string.listening_to, shareTitle);
                    }
                    final AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowItem.path;
                    }
                } else if (playlist != null) {
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        final AudioItem nowItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(nowItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(com.mivorio.dev519044.app753594.R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;

            // The shuffle entries are applied here but still report false, so the superclass also
            // sees them.
            case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			// Each repeat entry needs a playlist; without one, nothing is changed and the item
			// goes to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			// The service is stopped by a start-service intent carrying its own stop action, not
			// by a direct method call.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
            default:
                    handled = false;
            }
            return handled || super.onOptionsItemSelected(item);
		}

	@Override
	public void onClick(View v) {
		// All buttons need audioService, except prev and next, which can still move the local
		// selection when the service is not playing this playlist.
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// The service gets this playlist and a zeroed retry count before the play intent, so
			// it plays from the list shown here. Without a playlist the index sent is 0.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.mivorio.dev519044.app753594.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYER_TYPE", 0);
			startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		} else if (id == R.id.prev) {
			// When the service plays this playlist it does the skipping itself. Otherwise only the
			// local selection moves and the list is redrawn to show the new current row.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toast names the new state: from SEQUENTIAL the toggle turns shuffle on and shows
			// audio_shuffle_is_on, and from any other mode it turns shuffle off.
			final Playlist.ShuffleMode mode = getShuffleMode();
			final int msgId = (mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.string.audio_shuffle_is_on
					: R.string.audio_shuffle_is_off);
			setShuffleMode(mode == Playlist.ShuffleMode.SEQUENTIAL
					? Playlist.ShuffleMode.SHUFFLE
					: Playlist.ShuffleMode.SEQUENTIAL
					, getString(msgId));

		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the mode one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// with a toast naming the mode just chosen.
			Playlist.RepeatMode mode = getRepeatMode();
			String msg;
			switch (mode) {
				case OFF:
					msg = getString(R.string.repeating_current_song);
					mode = Playlist.RepeatMode.ONE_TRACK;
					break;
				case ONE_TRACK:
					msg = getString(R.string.repeating_all_songs);
					mode = Playlist.RepeatMode.ALL_TRACKS;
					break;
				case ALL_TRACKS:
					msg = getString(R.string.repeat_is_off);
					mode = Playlist.RepeatMode.OFF;
					break;
				default:
					return;
			}
			setRepeatMode(mode, msg);
		}
	}

	/**
	 * Asks the playlist manager to read the JSON playlist file and to treat a copy older than
	 * maxAgeMillis as expired. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts, and the latter makes it expand the playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.action.LOAD", null, this, Audio270392_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", "Audio270392_playlist.json");
		intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is handed to the manager through
	 * setLoadedPlaylist before the intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.action.SAVE", null, this, Audio270392_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", "Audio270392_playlist.json");
        Audio270392_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and gets this activity as context and as both listeners;
		// later calls only swap the playlist into it.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio270392
			);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the row saved by savePosition under "listIndex", using the activity's own
		// preferences rather than getPrefs.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay needs both a playlist and the service, so if the service is not bound yet
		// onServiceConnected tries again. A track starts only when the service is stopped, or
		// paused on a different playlist. For example, autoPlayTrack 2 with the service paused on
		// this playlist plays nothing, but the index is still reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist incomingPlaylist = audioService.getPlaylist();
				final boolean isSamePlaylist = playlist.isSameAs(incomingPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				final Playlist incomingPlaylist = audioService.getPlaylist();
				final boolean isSamePlaylist = playlist.isSameAs(incomingPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no autoplay request there is nothing to reset, so the method ends here.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270392_PlaylistManager.class);

        // The manager receives an empty playlist that carries only the current modes and identity,
        // and the track data travels as resource array ids. The expanded result is saved to the
        // same JSON file that loadPlaylist reads.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio270392/playlist_753594_519044_270392";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist tempPlaylist = builder.build();
        Audio270392_PlaylistManager.setLoadedPlaylist(tempPlaylist);

		intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270392_track_files);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270392_track_titles);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270392_track_descriptions);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270392_track_types);

		intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", "Audio270392_playlist.json");
		intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Builds "title (album, artist, year) url" with only the parts that are present, then wraps it
	 * in the listening_to string. For example title "Song", artist "Ann" and year "1999" give
	 * "Song (Ann, 1999)". With no title the uri is used alone. With a null item, or one with
	 * neither, the result is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.author;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;
				// Inside the brackets the present parts are joined with ", " in the order album,
				// artist, year. For example album "A" and year "1999" without an artist give "Song
				// (A, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
						if (hasAlbum) {
							nowPlaying += album;
							if (hasArtist) {
								nowPlaying += ", " + artist;
							}
							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else {
							if (hasArtist) {
								nowPlaying += artist;
								if (hasYear) {
									nowPlaying += ", " + year;
								}
							} else if (hasYear) {
								nowPlaying += year;
							}
						}
					nowPlaying += ")";
				}
				if (item.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.path;
				}
			} else {
				// An item with no title is described by its path alone, and with an empty path as
				// well the result stays empty.
				String itemUrl = item.path;
				if (itemUrl != null && itemUrl.length() > 0) {
					nowPlaying = item.path;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	private Playlist.RepeatMode getRepeatMode() {
        // The mode is stored by enum name under "REPEAT_MODE", and OFF is the default when nothing
        // is stored. valueOf throws if the stored text is not a constant name. The fallbacks to
        // the playlist, then the service, then OFF only run when getPrefs returns null.
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String savedMode = settings.getString("REPEAT_MODE", defaultMode);
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
	}

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, but under "PLAYLIST_MODE" with SEQUENTIAL as the default.
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String savedMode = settings.getString("PLAYLIST_MODE", defaultMode);
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list, and is stored as 0 so
			// scrollToPosition gets a valid index. commit writes synchronously, so the values are
			// on disk before the pause ends.
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == -1) {
				firstPos = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String messageToShow) {
		// The mode goes to the service, the local playlist, the indicator and the preferences, so
		// all four agree. A toast is shown only for a non-empty message, which the toolbar menu
		// never passes.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
		}
		if (messageToShow != null && messageToShow.length() > 0) {
			showToast(messageToShow);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
		// normalColor; OFF and any other value use the plain icon in dimColor.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev519044.app753594.R.attr.colorPrimary));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private void playTrack(int index) {
        // The item is read through the adapter, so nothing plays until refreshList has attached
        // one. The index is set on the playlist first and used even when no item is found.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		final AudioItem item = (adapter != null
				? ((PlaylistAdapter) adapter).getItem(index)
				: null);

		if (item == null || audioService == null) {
			return;
		}

		// Autoplay is switched off on the service before the explicit play intent is sent.
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev519044.app753594.extra.TRACK_INDEX", index);
        startService(intent);

		// Clearing trackTitleView makes updatePlayerUi take the new title from the service. If the
		// service is not bound yet, the play intent is also used to bind it, and
		// onServiceConnected refreshes the UI.
		trackTitleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
        	updatePlayerUi();
		}
	}

	private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When nothing plays or another playlist is in the service, the controls are reset to
			// "0:00", the no_track title and a disabled seek bar, and the list is redrawn.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.mivorio.dev519044.app753594.R.string.no_track));

				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {

				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when the view was not looked up yet or shows nothing
				// real, so a title set by a broadcast is kept.
				if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(com.mivorio.dev519044.app753594.R.string.no_track))) {

                    setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();

				// A position of -1 means the service has none yet; the bar and time then show
				// zero.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration(); // Duration of current track

				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the one-second polling loop in progressUpdater, which continues only
                // while the service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only when the service plays this playlist;
					// otherwise the time label just follows the thumb.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with player type 0; onServiceConnected then sets
		// audioService and syncs playlists.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev519044.app753594.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYER_TYPE", 0);

			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so each one is registered at most once per start.
		if (audioReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev519044.app753594.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev519044.app753594.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev519044.app753594.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev519044.app753594.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev519044.app753594.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev519044.app753594.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The first refresh runs before the service is connected, so it shows the reset state
		// until onServiceConnected calls this again.
		updatePlayerUi();
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends when the service is gone or onStop has cleared seekBar, so it never
			// touches controls after the activity has stopped.
			if (audioService == null || seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();

			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, which avoids a second write to the same file.
		if (playlistExpandable && !Audio270392_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever bindService was called, even if onServiceConnected never ran, matching
		// the binds in onStart and playTrack.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next start look them up again.
		trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		// The request is stored before the permission check so the dialog and
		// onRequestPermissionsResult can read it. When storage permission is already granted the
		// sound is set at once and the request cleared. Otherwise a rationale dialog or a direct
		// request follows, and its result comes back with the same request code.
		pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
			pendingTrackIndex = -1;
            return;
        }

        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (shouldProvideRationale) {
            // Display some rationale to the user
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field when OK is tapped, not the
                            // one captured when the dialog was built.
                            ActivityCompat.requestPermissions(Audio270392.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};

			OnCancelListener cancelListener = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			};

            String message = getString(R.string.file_save_permission_request);
			showConfirmDialog(message, clickListener, cancelListener);
		} else {
			// Otherwise, the permission has not been granted. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The track index comes from pendingTrackIndex, since the permission result carries only
		// the code. Both pending fields are cleared after every result, including results for
		// codes handled by the superclass.
		switch (requestCode) {
			case REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}
        pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    /**
     * Goes through the playlist in the background and brings cache entries in line with the files
     * on disk and with the service's playback. doInBackground returns true when any entry changed,
     * and onPostExecute then redraws the list. The activity field must be assigned before execute,
     * as every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio270392 activity;

		@Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// keepCachedItems comes from CacheSettings.isCacheEnabled and autoDownloadItems
				// from CacheSettings.isWifiOnly.
				boolean keepCachedItems = CacheSettings.isCacheEnabled();
				boolean autoDownloadItems = CacheSettings.isWifiOnly();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item replaces the current
					// one, so no row here counts as the current track.
					AudioItem nowItem = (isCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty());

                    final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						// Cancellation is checked once per track, so cancel(true) from onStop ends
						// the pass at the next item.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.path;
						boolean isCurrentTrack = (item.isSameAs(nowItem));

						// A pinned item stays pinned only when caching is enabled and its local
						// file exists. An unpinned DOWNLOADED item is pinned when its file exists,
						// and otherwise reset to NONE.
						if (activity.audioCacheService.isInCache(key)) {
							CacheItem status = activity.audioCacheService.getItem(key);
							if (status.downloaded) {
								// Pinned item
                                    boolean cached = false;
								if (keepCachedItems
										&& activity.audioCacheService != null
									&& status.localPath != null
									&& status.localPath.length() > 0) {

                                    String localFile = activity.audioCacheService.getFilePath(status.localPath);
									if (new java.io.File(localFile).exists()) {
										cached = true;
									}
								}

								// Unpin it
								if (!cached) {
									activity.audioCacheService.setItemFlag(key, false);
									changed = true;
								}
							} else if (status.state == CacheItem.CacheState.DOWNLOADED) {
								// Not pinned. But should it be?
								boolean cached = false;
								if (keepCachedItems
										&& activity.audioCacheService != null
										&& status.localPath != null
										&& status.localPath.length() > 0) {

                                    String localFile = activity.audioCacheService.getFilePath(status.localPath);
									if (new java.io.File(localFile).exists()) {
										cached = true;
									}
								}

								// Pin it, or reset its state when the file is gone
								if (cached) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = status.state;
							// QUEUED items are downloaded when the isWifiOnly setting is true,
							// unless they are not downloadable or are live streams. Otherwise a
							// PLAYING or STREAMING entry is set to STOPPED unless it is the
							// current track of the service's playlist.
							if (autoDownloadItems && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// Download queued item
									activity.audioCacheService.download(item.path);
								}
							} else {
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentTrack || !isCurrentPlaylist) {
										// Stop it
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}

						// The current track's entry follows the service: STREAMING while it
						// streams, PLAYING while it plays from cache, and PAUSED when paused. A
						// stopped service leaves the entry as it is.
						if (isCurrentTrack) {
							// Make sure cached item status is synchronized with the audio service
							if (isCurrentPlaylist) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										//	Streaming
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										//	Playing from cache
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									//	Paused
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service is connected
					final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
                        }

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.path;

						if (activity.audioCacheService.isInCache(key)) {
							CacheItem status = activity.audioCacheService.getItem(key);
							if (status.downloaded) {
								// Pinned item
								boolean cached = false;
								if (keepCachedItems
										&& activity.audioCacheService != null
										&& status.localPath != null
									&& status.localPath.length() > 0) {

									String localFile = activity.audioCacheService.getFilePath(status.localPath);
									if (new java.io.File(localFile).exists()) {
										cached = true;
									}
								}

								// Unpin it
								if (!cached) {
									activity.audioCacheService.setItemFlag(key, false);
									changed = true;
								}
							} else if (status.state == CacheItem.CacheState.DOWNLOADED) {
								// Not pinned. But should it be?
								boolean cached = false;
								if (keepCachedItems
										&& activity.audioCacheService != null
										&& status.localPath != null
										&& status.localPath.length() > 0) {

									String localFile = activity.audioCacheService.getFilePath(status.localPath);
									if (new java.io.File(localFile).exists()) {
										cached = true;
									}
								}

								// Pin it, or reset its state when the file is gone
								if (cached) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
        }

		@Override
		protected void onPostExecute(Object resultObj) {
			// doInBackground returns a boolean, which arrives here boxed as a Boolean.
			Boolean result = (Boolean) resultObj;
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

        }
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused, so quick toggles replace the text instead of queuing
			// toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Moves the selection of the given playlist to the track the service is playing and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or new playlist. If the service's list is a third
		// playlist, unlike both the current and the new one, the method returns without handing
		// over the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist incomingList = audioService.getPlaylist();
			if (incomingList != null) {
				Playlist.getLock();
				if (!incomingList.isEqualTo(playlist)) {
					if (!incomingList.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept only when it still points at the service's
					// current item. Otherwise that item is searched for in the new playlist, first
					// as an item, then by path. For example, with the current item at index 5 in
					// the new list, index 5 becomes current there.
					int trackToPlay = incomingList.getCurrentIndex();
					if (trackToPlay == -1 || !AudioItem.areSame(incomingList.getItem(trackToPlay), audioService.getCurrentItem())) {
						AudioItem nowItem = audioService.getCurrentItem();
						if (nowItem != null) {
							trackToPlay = newPlaylist.indexOf(nowItem);
							if (trackToPlay == -1) {
								trackToPlay = newPlaylist.indexOfPath(nowItem.path);
							}
						} else {
							trackToPlay = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackToPlay)) {
						newPlaylist.setCurrentIndex(trackToPlay);
					}
				}
				// The new playlist also takes the service's player state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, because isSameAs has to compare
                // the service's list with the old playlist.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
					Playlist incomingPlaylist = audioService.getPlaylist();
                    if (incomingPlaylist == null || incomingPlaylist.isSameAs(playlist)) {
                        updateServicePlaylist = true;
                    }
                }

                // The persisted modes are applied to the loaded playlist, so the values chosen in
                // this activity win over those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio270392_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
                    updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back with the modes just applied.
					savePlaylist();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerUi();

					// A paused service makes the time text blink right away, as onServiceConnected
					// also does.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
            } else if ("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so the playlist is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, but without savePlaylist, since expansion was
				// requested with SAVE_AFTER_EXPANDING. It also ends the refresh animation.
				boolean updateServicePlaylist = false;

				if (audioService != null) {
                    Playlist incomingPlaylist = audioService.getPlaylist();

					if (incomingPlaylist == null || incomingPlaylist.isSameAs(playlist)) {
						updateServicePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio270392_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist is saved
			} else if ("com.mivorio.dev519044.app753594.Audio270392.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Handle error while loading, saving, expanding
				String status = intent.getStringExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra holds an enum name; only ERROR_EXPANDING changes the UI, by
					// stopping the spinner that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
                            break;
						case ERROR_SAVING:
							break;
                    }
                }
            }
        }
    }

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		// Cancelling with back or outside the dialog calls cancelListener instead.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		alert.show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither the success nor the error broadcast from SetRingtoneService changes anything
			// here.
			if ("com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_SET".equals(action)) {


			} else if ("com.mivorio.dev519044.app753594.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays another playlist, so this screen
			// only follows its own tracks.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev519044.app753594.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.STATE");
				intent.getIntExtra("com.mivorio.dev519044.app753594.extra.PLAYER_TYPE", 0);

				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Stopped resets the bar, time and buttons and ends blinking. It clears the
					// title unless the no_track text or nothing is shown, and that text is left as
					// it is.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlink();
						if (statusText == null || statusText.equals(getString(com.mivorio.dev519044.app753594.R.string.no_track))) {
						} else {
							setTrackTitle("");
						}

						break;
					// While preparing, the pause button is shown already, so a second tap on play
					// cannot queue another start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");

						break;
					// Playing calls updatePlayerUi, which sets duration, position and title and
					// restarts progressUpdater.
					case Playing:
						updatePlayerUi();

						updatePlayPauseButtons(true);

						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

						break;
                    default:
				}
                // Every state change redraws the list, so the row marks for the current track
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev519044.app753594.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev519044.app753594.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev519044.app753594.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.NOW_PLAYING_TEXT");
				// After a stop, incoming text is replaced with an empty title when a real title is
				// shown; missing or empty text shows no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(com.mivorio.dev519044.app753594.R.string.no_track))) {

								nowPlaying = "";
							}
						}
					}
                } else {
					nowPlaying = getString(com.mivorio.dev519044.app753594.R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev519044.app753594.broadcast.TRACK_CHANGED".equals(action)) {


			} else if ("com.mivorio.dev519044.app753594.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void applyThemeColors(int toolbarColor) {
		// -1 means no colour was given, and normalColor then comes from the toolbar theme's text
		// colour. A theme resource id of 0 means the attribute is missing, and the current colour
		// is kept.
		if (toolbarColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeRes));
            }
        } else {
            normalColor = toolbarColor;
        }

		// dimColor starts as normalColor and becomes the theme's secondary text colour when the
		// toolbar theme exists.
		dimColor = normalColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeRes), normalColor);
		}

		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textview;
        textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(normalColor);
        }

        textview = (TextView) findViewById(R.id.time_current);
		if (textview != null) {
			textview.setTextColor(normalColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators get the dim tint here, and updateShuffleIndicator and
		// updateRepeatIndicator later set the tint for the actual mode.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null) {
			textview.setTextColor(normalColor);
		}
	}

    @Override
	public void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {

        // The row position becomes every entry's item id, and onContextItemSelected reads it back
        // as the track index; the group id picks the action.
        if (playlist == null) {
            return;
        }
        boolean validPosition = playlist.isValidIndex(position);

        if (!validPosition) {
            return;
        }

        AudioItem item = playlist.getItem(position);
		if (item != null){
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
        else
        menu.setHeaderTitle(com.mivorio.dev519044.app753594.R.string.audio_context_menu_title);

		// The ringtone entry is shown only on devices with telephony, matching the check in
		// setAsSound.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
	public void onPlaylistItemClick(int position) {
		// Negative positions, such as a row clicked while it is being removed, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

	private static boolean enabled = true;
    private static MivorioActivity.NavigationHelper parentResolver = new MivorioActivity.NavigationHelper();

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries added in onCreatePlaylistItemContextMenu carry the track position as their item
		// id.
		final int trackIndex = item.getItemId();

		// Items not added by onCreatePlaylistItemContextMenu fall through to the superclass.
		if (trackIndex == -1) {
			// The user didn't long press on a list item
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent;

		switch (groupId) {
			// The info entry only stores the item and opens the progress dialog. onPrepareDialog
			// then starts the metadata lookup for pendingTrackItem.
			case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						currentItem.type.isLiveStream();
						pendingTrackItem = currentItem;
						showDialog(DIALOG_PROGRESS_ID);
					}
                }
				return true;

			// Sound entries first need system-settings write access on Android 6 and later, then
			// storage permission in setSoundWithPermission. A disabled entry breaks out of the
			// switch and still returns true.
			case MENU_GROUP_RINGTONE:
				if (!ringtoneMenuEnabled) {
					break;
				}

				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CODE_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
				}
				return true;

			case MENU_GROUP_NOTIFICATION:
				if (!notificationMenuEnabled) {
					break;
				}
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
				}
				return true;

			case MENU_GROUP_ALARM:
				if (!alarmMenuEnabled) {
					break;
				}
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CODE_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackIndex);
				}
				return true;

			case MENU_GROUP_SHARE:
				if (!shareMenuEnabled) {
					break;
				}
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String nowPlaying = getNowPlayingText(currentItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(com.mivorio.dev519044.app753594.R.string.listening_to, AppInfo.getAppName(this, themeId));
						}
						intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					intent = null;
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
                return true;

            // A play PendingIntent for this track, playlist id and manager prefix is built,
            // carrying a second PendingIntent that reloads the playlist file. It is handed to the
            // cache service to fire after the download. Each PendingIntent gets a fresh
            // IdGenerator request code, so earlier ones with the same action are not reused or
            // overwritten.
            case MENU_GROUP_DOWNLOAD_THEN_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = playItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev519044.app753594.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev519044.app753594.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYLIST_MANAGER_PREFIX", Audio270392_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev519044.app753594.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio270392_PlaylistManager.createLoadIntent(this, "Audio270392_playlist.json");
                        playIntent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Goes through the bound cache service when available, and otherwise
                        // through a DOWNLOAD intent with the same autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(playItem.path, false, true, autoPlayIntent);
                        } else {
                            Intent autoDownload = new Intent("com.mivorio.dev519044.app753594.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            autoDownload.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", playItem.path);
                            autoDownload.putExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY", true);
                            autoDownload.putExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(autoDownload);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

			case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.path);
							return true;
						}
						intent = new Intent("com.mivorio.dev519044.app753594.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", audioItem.path);
						intent.putExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY", false);
	                    startService(intent);
	                    return true;
					}
                }
				return true;

            // This entry cancels the item's download through the cache service and does nothing
            // when that service is not bound.
            case MENU_GROUP_PLAY_CACHED_ITEM:
                if (playlist != null && audioCacheService != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						audioCacheService.cancelDownload(playItem.path);
						return true;
					}
                }
                return true;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_SELECTED:

                playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only when the service holds this playlist and the selected row is
            // its current track.
            case MENU_GROUP_PAUSE:
                boolean isPlayingThisTrack = audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

				if (isPlayingThisTrack) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				return true;

            case MENU_GROUP_STOP:

                boolean isControllerActive2 = audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

				if (isControllerActive2) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;

            // For the playing track the service seeks to 0 and the cache progress is reset. For
            // other tracks only the cache progress is reset, which needs the cache service. The
            // list is redrawn only after a reset.
            case MENU_GROUP_SEEK_TO_START:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

			case MENU_GROUP_DELETE_CACHED_ITEM:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(trackIndex);
					if (cachedItem != null) {
						String audioCacheKey = cachedItem.path;

						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioCacheKey);
		                    return true;
		                }
						intent = new Intent("com.mivorio.dev519044.app753594.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", audioCacheKey);
						startService(intent);
						return true;
					}
				}
				return true;
			default:
                return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The keys must match those read in onCreate. The scroll offset is read from the open
        // dialog's scroll view, so the dialog reopens at the same place.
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

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, progressRunning records the request, and onCreateOptionsMenu
		// starts the animation once the item exists.
		boolean runProgressSoon = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			runProgressSoon = false;
		}
		progressRunning = runProgressSoon;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE only changes the tint and keeps the current icon; SEQUENTIAL and any other
			// value set the shuffle icon in dimColor.
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private boolean isPlayingThisPlaylist() {
        // The service is running the current playlist
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

    private void setShuffleMode(Playlist.ShuffleMode mode, String messageToShow) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
        // reshuffled only when its order differs from the local one. So when both hold the same
        // order, for example the same object after the local shuffle, the order is not changed a
        // second time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
            }
        }

		Playlist incomingPlaylist = null;
		if (audioService != null) {
			incomingPlaylist = audioService.getPlaylist();
		}
		if (incomingPlaylist != null) {
			incomingPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				final boolean shuffleIncoming = (playlist != null ? !incomingPlaylist.hasSameOrder(playlist) : true);
                if (shuffleIncoming) {
					incomingPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

        // The mode is stored by name under "PLAYLIST_MODE", which getShuffleMode reads.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

		if (messageToShow != null && messageToShow.length() > 0) {
			showToast(messageToShow);
		}
	}

	private void requestWriteSettingsPermission(final int requestCode,final int trackIndex) {
		// The request is stored first, because the result comes back in onActivityResult after the
		// system settings screen, with no track data attached.
		pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // OK opens the system write-settings screen for this package; Cancel and
                        // dismissal clear the pending request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev519044.app753594"));
                        startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);

                        break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
                        break;
                }
            }
		};

		OnCancelListener cancelListener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
            }
		};

        showConfirmDialog(message, clickListener, cancelListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// After the settings screen, a granted permission continues to the storage permission step
		// with the stored request, and a refusal drops it. Other request codes go to the
		// superclass only.
		if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {

            if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAsSound(final int trackIndex,
							int ringtoneType) {
		// Setting a sound needs mounted external storage, a valid index, an item that is not a
		// live stream and, for ringtones, telephony. Each failed check shows a toast and returns.
		String mediaState = Environment.getExternalStorageState();
		if (mediaState == null || !mediaState.equals(Environment.MEDIA_MOUNTED)) {
			// Stop work and show error message
			String typeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream()) {
				// Can't set a live stream as a sound
                String typeName = getSoundTypeName(ringtoneType);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                return;
			}

			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// SetRingtoneService does the work with the item, the playlist's folder and the sound
			// type; SetRingtoneReceiver handles its result broadcasts.
			Intent intent = new Intent(this, SetRingtoneService.class);

			intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
		switch (id) {
			// The progress dialog is only built here; onPrepareDialog starts the lookup.
			// Cancelling it cancels the running task and drops the dialog, so the next request
			// builds a new one.
			case DIALOG_PROGRESS_ID:
				// Return a progress dialog, then call onPrepareDialog
				dialog = new ProgressDialog(this);
				ProgressDialog progDialog = (ProgressDialog) dialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }

                    }
				});
				break;

            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // rebuilt after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })

						.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private boolean hasChangedHtml(String html) {
        // Returns false for a null path or one equal to lastBadHtml. For example, once a stream's
        // path is stored there, its metadata is not fetched again and the dialog shows only local
        // data.
        if (html == null) {
            return false;
        }
		if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
	}

	private static String getEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    private String getSoundTypeName(int type) {
		int resId;
		// Only the three RingtoneManager types used by the context menu are accepted; any other
		// value throws.
		switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
		case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
		case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
		default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
		return getString(resId);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state and the title checks
		// elsewhere see the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6 there is no runtime grant for system settings, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device without a TelephonyManager counts as having telephony, so only a known
        // PHONE_TYPE_NONE hides ringtone actions.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	@Override
	protected void onToolbarSwatchReady(int rgb, int textRgb) {
		// -1 means no swatch colour, and the controls' background is left unchanged. The text
		// colour is applied either way, with -1 again meaning "use the theme".
		if (rgb != -1) {
			toolbarColor = rgb;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
        applyThemeColors(textRgb);
	}

	@Override
    protected void onUserLeaveHint() {}

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when the service is playing this playlist; otherwise play
        // shows, so exactly one of the two is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();
		if (isPlaying) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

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

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, apart from the activity's
        // own preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev519044.app753594.AudioActivity", MODE_PRIVATE);
    }
	private int rotation = -1;
	/**
	 * The item whose info is being looked up. It is saved as a parcelable, so a pending lookup
	 * survives recreation.
	 */
	AudioItem pendingTrackItem;
    /**
     * The time text is made visible after stopping, since the blinker may stop during an invisible
     * phase.
     */
    private void stopBlink() {
        if (blinker == null || currentTimeView == null) {
            return;
        }

		//	Make time text non-blinking
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// After binding, the UI is refreshed and blinking starts if the service is paused on
			// this playlist. Then the playlists are reconciled, pending autoplay runs, and the
			// indicators are refreshed.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {

					if (blinker != null) {
						blinker.start();
                    }
                }
            }

			if (playlist != null && audioService != null) {
                Playlist incomingPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty copy of this playlist, that object replaces the
                // local one so both share one instance. If the service's list is null or empty,
                // the local playlist is handed to it instead.
                if (incomingPlaylist != null && incomingPlaylist.size() != 0) {
					if (playlist.isSameAs(incomingPlaylist)) {
	                    playlist = incomingPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						//	Show the service's copy of the playlist in the list
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(incomingPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// This mirrors the autoplay step in refreshList for the case where the playlist
				// was ready before the service connected.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service switches to the shared cache file and merges in this
            // playlist's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio270392_cache.dat");
        }

		@Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

			cacheTracker = null;
        }
    };

    private View trackInfoView;

    void showTrackInfo(final AudioItem currentItem, final LoadResult info) {
        // Called from task callbacks, so the fields are cleared right away and all dialog work is
        // posted to the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);

                    String trackShoutcast = "";
                    // Without usable stream info only the item title is shown. Otherwise the
                    // current song is added after two line breaks, and the stream block lists
                    // on/offline status, listeners, peak, maximum and bitrate, one per line.
                    if (info == null || info == LoadResult.empty()) {
                        // Failed to get info
                        trackInfoTitle = currentItem.title;
                    } else {
                        final String newLine = System.getProperty("line.separator");

                        trackInfoTitle = info.getCurrentSong().length() > 0
                                ? currentItem.title + newLine + newLine + info.getCurrentSong()
                                : currentItem.title;

                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

					trackInfoShoutcast = trackShoutcast;

					// Stream lookups have no artist, album or year, so those fields are emptied,
					// and onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					hasChangedHtml(currentItem.path);
                }
            });
        }
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {


            // Each section, meaning artist, album, year, stream status and description, is hidden
            // together with its heading and divider when its text is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;
                View lineView = null;

				{
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is shown as track_has_no_title.
                        String title = (trackInfoTitle == null || trackInfoTitle.length() <= 0
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);

                        textView.setText(title);
					}
				}

                // Artist
                View infoView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (infoView != null){
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null){
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
					}
				}

                // Album
                infoView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (infoView != null){
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null){
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                infoView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (infoView != null){
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null){
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast
                infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (infoView != null){
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null){
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                infoView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (infoView != null){
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null){
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
							// The scroll is restored in a post, after the dialog's layout has
							// measured the text; before that, scrollTo would have no height to
							// scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            // With no pending item, as when the dialog is reshown after recreation and the lookup
            // has finished, the progress dialog is removed on the next main-loop turn.
            if (pendingTrackItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_ID);
                        }
                    });
                }
                return;
            }

            final AudioItem currentItem = pendingTrackItem;
            // Start background processing now
            final boolean isLiveStream = currentItem.type.isLiveStream();

			if (isLiveStream) {
				// Live streams get their info from the stream's metadata
				if (hasChangedHtml(currentItem.path)) {
                    pendingTrackItem = currentItem;
                    StreamStatusTask.Listener callback = new StreamStatusTask.Listener() {
                        @Override
                        public void onStatusLoaded(LoadResult info) {
                            showTrackInfo(currentItem, info);
                        }

                        @Override
                        public void onError(String text, int code) {
                            // Error codes -3 and -1 store the path in lastBadHtml so later
                            // requests skip the fetch; other codes still allow a retry.
                            if (code == -3 || code == -1) lastBadHtml = currentItem.path;
                            showTrackInfo(currentItem, LoadResult.empty());
                        }
                    };


                    StreamStatusTask metadataTask = new StreamStatusTask(callback);
                    trackInfoTask = metadataTask;
					metadataTask.execute(currentItem.path);
				} else {
					showTrackInfo(currentItem, LoadResult.empty());
                }
			} else {
				pendingTrackItem = currentItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
                        // Local fields are cleared on the calling thread, and the dialog fields
                        // are filled in a post to the main thread. A missing title falls back to
                        // the item's title.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
								@Override
								public void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);
                                    trackInfoTitle = (title != null && title.length() > 0 ? title : currentItem.title);
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                };

                if (currentItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        String trackUrl = currentItem.path;
                        String folder = playlist.folder;

                        // Asset paths are relative to the playlist's folder when it has one, so
                        // folder "sounds" and path "a.mp3" open "sounds/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            trackUrl = folder + "/" + trackUrl;

                        }

                        AssetFileDescriptor afd = getAssets().openFd(trackUrl);
                        assetTask.execute(afd);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);
                                    showTrackInfo(currentItem, LoadResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any item that is not an asset, such as a URL, is read by RemoteMetadataTask
                    // from its path.
                    RemoteMetadataTask httpTask = new RemoteMetadataTask(callback);
                    trackInfoTask = httpTask;
                    httpTask.execute(currentItem.path);
                }
			}
		}
    }

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Context menu group ids select the action, while each entry's item id holds the track
     * position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_THEN_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_PLAY_CACHED_ITEM = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_SELECTED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SEEK_TO_START = 18;
    private static final int MENU_GROUP_DELETE_CACHED_ITEM = 19;

    /**
     * These codes are used both as permission request codes and as values of pendingRequestCode.
     * REQUEST_WRITE_SYSTEM_SETTINGS is kept apart for the settings screen's activity result.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
}
