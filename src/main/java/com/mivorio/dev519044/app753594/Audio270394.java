/*
 * Shows a playlist in a RecyclerView and controls playback by binding to AudioService and sending
 * it play, pause, stop, previous and next intents. The playlist is built directly from the track
 * resource arrays, or, when those are expandable, loaded, expanded and saved by
 * Audio270394_PlaylistManager through a static slot and local broadcasts. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters. Because this
 * activity and the service each hold a Playlist, most actions first check isPlayingPlaylist.
 * Context menu entries set sounds after permission steps, share, show metadata dialogs or drive
 * the cache service.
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

import java.io.File;
import java.io.IOException;

/*
 * Audio activity that shows a playlist and controls playback through the AudioService.
 * Tracks can also be shared or set as a ringtone, alarm sound or notification sound.
 */
public class Audio270394 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemContextListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" argument.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    // The file where we save the playlist.
    private final static String PLAYLIST_FILE = "Audio270394_playlist.json";

    // The files where we save the cache data.
    private final static String ALTERNATE_CACHE_FILE = "audio_cache.dat";
    /**
     * cacheConnection switches the cache service to ALTERNATE_CACHE_FILE first and only then calls
     * loadAndMergeFile with this name. Swapping the two calls would change which file is the
     * active one when the merge runs.
     */
    private final static String CACHE_FILE = "Audio270394_cache.dat";

    /**
     * Each value is used three ways: as pendingPermType, as the request code handed to
     * ActivityCompat.requestPermissions, and as the case label in onRequestPermissionsResult that
     * picks the RingtoneManager type. The three must stay distinct from each other and from other
     * request codes, because unmatched codes fall through to super.
     */
    private static final int PERM_SET_RINGTONE = 1;
    private static final int PERM_SET_NOTIFICATION = 2;
    private static final int PERM_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and, once
     * canWriteSettings is true, resumes the storage-permission step for the saved track.
     */
    private static final int PERM_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs. Showing the progress dialog (3) makes onPrepareDialog start the
     * metadata fetch, and the fetch callback removes it and shows the info dialog (2).
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Holds -1 until onCreate looks the resource up once. The share actions pass it to
     * AppInfo.getAppName when no track text is available.
     */
    int appNameRes = -1;

    // For tracking a pending permission request.
    private int pendingPermType = -1;
    /**
     * This field and pendingPermType are set before any rationale dialog, settings screen or
     * system prompt appears, because the answer arrives later in a separate callback that has only
     * the request code. -1 in either means nothing is pending. Every dialog button, cancel and
     * result path resets both to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last primary color other than -1 from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Text last passed to setTitleText, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a new now-playing text may replace it, and it is
     * saved and restored with the instance state.
     */
    private String statusText;

    /**
     * PlaylistManager receiver. We use this to listen for intents coming from
     * the PlaylistManager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Class encapsulating the AudioService. We bind to the service so we can
     * make direct calls to it.
     */
    private AudioService audioService;

    /**
     * Registered in onStart, then unregistered and nulled in onStop. The null check in onStart
     * keeps it to one registration per start.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * start AudioCacheService with intents instead of calling it, and CacheSyncTask does no
     * syncing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheObserver cacheListener;

    /**
     * Set ringtone receiver. We use this to listen for intents sent from the
     * SetRingtoneService service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Playlist object we use for keeping track of the audio. Can be null.
     */
    private Playlist playlist;

    /**
     * Index of the track we'll autoplay, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks for track 0 to be played once both a playlist and the bound service exist. It is
     * consumed by onServiceConnected or refreshPlaylistAdapter, whichever sees both first, and
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Type of player we are using.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A reference to the root playlist view.
     */
    protected RecyclerView recyclerView;
    // A reference to the layout manager for the playlist view
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is created lazily and reused. showToast only swaps its text, so quick mode changes
     * update the same toast.
     */
    private Toast toast = null;

    /**
     * Refresh action from the options menu. It is null before the menu exists or when refresh was
     * removed, and showRefreshProgress falls back to progressPending while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Tint for enabled controls and active mode icons. applyThemeColors replaces it from the
     * toolbar theme or from a palette swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when their mode is off. applyThemeColors derives it
     * from the theme's secondary text color, or copies activeColor when no toolbar theme is set.
     */
    private int dimColor = 0xdfffffff;

    /**
     * Canceled and cleared in onStop, so a running sync stops at its next isCancelled check and
     * onPostExecute skips the list redraw.
     */
    private CacheSyncTask cacheTask;

    // Are we binding to the service?
    private boolean serviceBound = false;

    // Are we starting the service?
    private boolean serviceStarting = false;

    /**
     * These four flags gate both the context menu entries built in onCreatePlaylistItemContextMenu
     * and the matching handlers in onContextItemSelected. The ringtone entry also needs
     * isPhoneCapable.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Keeps the share action in the options menu as an always-shown icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the refresh action in the menu. It is set whenever the playlist is expandable and
     * survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
     * replays the request.
     */
    private boolean progressPending;
    /**
     * True when the track resource arrays need the playlist manager to expand them. It gates
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    // Is the blink currently hidden?
    private boolean titleBlinkVisible = false;

    /**
     * A typical handler that we'll need for running UI updates on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog. It is restored after recreation and
     * reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what the info dialog shows. Null or empty sections are
     * hidden, and all of them go into the saved state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is saved as GettingTrackInfo so a recreated
     * activity knows a fetch was in progress, and it is cleared when a result arrives or the fetch
     * is canceled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Path of the last live stream whose status fetch failed with code -1 or -3. For that path
     * isNewTrackInfoHtml returns false, so the stream task is skipped and the empty result is
     * shown. Any successful load clears it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up. onPrepareDialog only fills the view when it is set, and
     * onCreate passes a zero max age to loadPlaylist while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Onscreen controls
     */
    private ImageButton playButton;
    /**
     * These views are found lazily by their setters. onStop clears titleView and seekBar so the
     * next use looks them up again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Connector between the audio service and this activity.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef.
            // audioService may still be null here, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the controls before the playlist sync. It shows the reset state unless
            // isPlayingPlaylist already holds.
            updatePlaybackUi();
            // A paused player holding our list makes the current time blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            // Sync our playlist with the one the service is playing.
            if (playlist != null && audioService != null) {
                // When the service already has a non-empty list that isSameAs ours, the activity
                // adopts the service's object. From then on, any change the service makes to that
                // object's index, order or state is seen here too, and the adapter is pointed at
                // it.
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSameAs(currentList)) {
                        playlist = currentList;
                        // Resetting retryCount to 0 and turning autostart off here keeps the
                        // bind itself from starting playback; only the explicit playTrack calls
                        // below start audio.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is handed ours, again with
                    // retries reset and autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launching intent wins over pendingAutoPlay.
                // Both are cleared once used, so a later rebind after onStop and onStart does not
                // start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Redraws the shuffle and repeat icons from the saved modes now that the connection is
            // set up.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and serviceStarting
            // stays as it was until onStop resets both.
            serviceBound = false;
        }
    };

    /**
     * Connector between the audio cache service and this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder cast as in the playback connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile(ALTERNATE_CACHE_FILE);
            cacheService.loadAndMergeFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped with the connection; cacheService itself is not cleared.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Current time blinker
    private BlinkController titleBlinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Runs on each BlinkController tick: it applies the current flag, then flips
                    // it. Starting from false, the first tick hides the time, the second shows it,
                    // and so on. stopTitleBlink forces the view visible again afterward.
                    if (currentTimeView != null) {
                        currentTimeView
                                .setVisibility(titleBlinkVisible ? View.VISIBLE
                                        : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    private Runnable progressUpdater = new Runnable() {
        // Process to update the progress of the song
        @Override
        public void run() {
            // Reads the position from the bound service once per run. It reposts itself after 1000
            // ms only while the service reports playing, so the loop ends by itself on pause or
            // stop; updatePlaybackUi starts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar still receives -1,
                    // but the label shows 0:00 instead of formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    protected void showTrackInfoPlaceholder() {
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999", no album gives "Song
     * (A, 1999)"; for URL items the path is appended after a space. An item with no title falls
     * back to its path, and a null item or one with neither yields an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            message = item.title;
            String artist = item.author;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Only the parts that are present go into the parentheses, joined by ", ". For
            // example, artist "A" with year "1999" gives " (A, 1999)", and album "B" alone gives "
            // (B)".
            if (hasArtist || hasAlbum || hasYear) {
                message += " (";
                if (hasArtist) {
                    message += artist;
                    if (hasAlbum) {
                        message += ", " + album;
                    }
                    if (hasYear) {
                        message += ", " + year;
                    }
                } else if (hasAlbum) {
                    message += album;
                    if (hasYear) {
                        message += ", " + year;
                    }
                } else if (hasYear) {
                    message += year;
                }
                message += ")";
            }

            if (item.isUrl()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.path;
            }
        } else if (item != null && item.path != null && item.path.length() > 0) {
            message = item.path;
        }
        // Non-empty text is wrapped in the listening_to format. Empty text stays empty so both
        // share handlers can detect it and fall back to the app name.
        message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return message;
    }

    /**
     * Second step of setting a track as a sound: it makes sure WRITE_EXTERNAL_STORAGE is granted,
     * then calls setAsSound. It stores type and position first, because when a prompt is needed
     * the result comes back in onRequestPermissionsResult with only the request code, which is
     * type itself.
     */
    private void requestPermissionForType(int type, int position) {
        this.pendingPermType = type;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: OK sends the system request with pendingPermType as the request
                // code. Cancel, any other button and a back-press clear the pending fields, so a
                // later result cannot act on a stale track.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio270394.this,
                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingPermType);
                                        return;
                                    default:
                                        pendingPermType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The flow continues in the dialog listener or in onRequestPermissionsResult;
                // nothing more happens here.
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }
        // Permission granted, go ahead
        switch (type) {
            // Already granted: the type picks the RingtoneManager sound type directly, and an
            // unknown type does nothing. The pending fields are reset below either way.
            case PERM_SET_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERM_SET_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERM_SET_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Start the Playlist loader service.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks Audio270394_PlaylistManager to read PLAYLIST_FILE, passing maxAgeMillis along. The
        // outcome arrives as a local broadcast: PLAYLIST_LOADED adopts the list and
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist. onCreate passes a day, or 0 while
        // track info is pending; onRestart passes a day.
        Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.action.LOAD", null,
                this, Audio270394_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra(
                "com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from a metadata result. LoadResult.empty() is compared by
     * identity and means no metadata, so only the plain title and description are shown; artist,
     * album and year are always cleared here.
     */
    private void showTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        // Example of a non-empty result: item "Radio" with current song "Tune" gives a title of
        // "Radio", two line separators, then "Tune"; an empty current song leaves just "Radio".
        // The stream block lists status, current and unique listeners, peak, maximum and bitrate,
        // one per line.
        if (result != null && result != LoadResult.empty()) {
            String EOL = System.getProperty("line.separator");
            trackInfoTitle = result.getCurrentSong().length() > 0
                    ? item.title + EOL + EOL + result.getCurrentSong() : item.title;
            // A non-zero status selects the online label; zero selects the offline one.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    EOL + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    EOL + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    EOL + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    EOL + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself, never from the result.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, so a recreation from here on does not restart the
     * fetch. It then moves the dialog swap to the main thread through handler: the progress dialog
     * is removed, showTrackInfo fills the fields, the scroll is reset and the info dialog is
     * shown. Both the success and error paths of the stream status task end here.
     */
    void onTrackInfoLoaded(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrackInfoHtml(item.path);
                }
            });
        }
    }

    /**
     * Update the UI when the shuffle mode changes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            // SEQUENTIAL and unknown modes get the shuffle drawable, dimmed. SHUFFLE only changes
            // the tint to activeColor and keeps whatever drawable is set.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the UI and set the shuffle mode.
     *
     * @param shuffleMode
     *            Shuffle mode to set.
     * @param message
     *            Prompt to show the user, or null or "" for no prompt.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Our list and the service's list are updated separately, since they may be different
        // objects. Our list is reshuffled every time SHUFFLE is set.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentList = null;
        if (audioService != null) {
            currentList = audioService.getPlaylist();
        }
        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when we have no list, or when hasSameOrder
                // reports that its order differs from ours; otherwise it is left as is.
                if (playlist == null ? true : !currentList.hasSameOrder(playlist)) {
                    currentList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Persisted under PLAYLIST_MODE with commit, which writes synchronously. getShuffleMode
        // reads the name back with valueOf, so the key and the enum names must stay in step.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the UI when the repeat mode changes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF and unknown values show the plain repeat drawable, dimmed. ONE_TRACK swaps to
            // the repeat-one drawable. ALL_TRACKS keeps the plain drawable but tints it
            // activeColor.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the UI and set the repeat mode.
     *
     * @param repeatMode
     *            Repeat mode to set.
     * @param message
     *            Prompt to show the user, or null or "" for no prompt.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, the service is told through setRepeatMode rather than by editing its
        // list, and our list's field is set as well. The mode is then saved under REPEAT_MODE for
        // getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Show or hide play and pause buttons based on whether the audio is
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The caller's flag counts only when our list is the one playing, so while a different
        // list plays the play button shows. Whenever both views exist, exactly one of play and
        // pause is visible.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and given the activity explicitly; CacheSyncTask calls it from doInBackground. The
     * cache service maps the path to a local file path, and only the file's existence is checked.
     * Without a bound cache service, or with a null or empty path, the answer is false.
     */
    private static boolean isCachedFileAvailable(Audio270394 activity,
                                                 String path) {
        boolean result = false;
        if (activity.cacheService != null) {
            if (path != null && path.length() > 0) {
                File file = new File(
                        activity.cacheService.getFilePath(path));
                result = file.exists();
            }
        }
        return result;
    }

    /**
     * True for any non-null path other than lastBadHtml. A null path gives false, and a null
     * lastBadHtml lets every non-null path through.
     */
    private boolean isNewTrackInfoHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * First step when the app may not write system settings: it records type and index, then,
     * after OK, opens the system manage-write-settings screen for this package. The return lands
     * in onActivityResult with PERM_WRITE_SETTINGS_REQUEST_CODE, which continues to
     * requestPermissionForType. Cancel, back or any other button clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermType = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev519044.app753594"));
                                Audio270394.this.startActivityForResult(intent,
                                        PERM_WRITE_SETTINGS_REQUEST_CODE);
                                return;
                            default:
                                pendingPermType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the current track
     * position when the service is playing the same list.
     */
    private void syncPlaylistWithService(Playlist newList) {
        // Hands newList to the service. If the service holds a list that is not isEqualTo our
        // current playlist, newList is handed over only when it isSameAs that list, and it then
        // takes over the service's current track. Any list the service holds also passes its
        // player state to newList. With no list on the service, newList is handed over as it is.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.getLock();
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.isSameAs(newList)) {
                        // The service is playing some other list, so it is left alone and newList
                        // is not handed over.
                        return;
                    }
                    // Start from the service list's own index, but keep it only if the item there
                    // is still the service's current item. Otherwise look that item up in newList,
                    // first with indexOf and then by path. For example, if the service list's
                    // index is -1 and its current item sits at position 5 in newList, indexOf
                    // gives 5.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfPath(item.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or outside newList is dropped, leaving newList's own
                    // current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copied whether or not an index was transferred.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            // retryCount is reset on every hand-over, as in each other place this class gives the
            // service a list.
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no palette color: activeColor then comes from the toolbar theme's text
     * color, and stays as it was if the theme attribute is 0. Any other swatch is used as is.
     * dimColor starts equal to activeColor and becomes the theme's secondary text color when a
     * toolbar theme exists.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                activeColor = swatch;
            }
        } else {
            activeColor = swatch;
        }

        dimColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous and next, plus the title and both time texts, get activeColor; the
        // shuffle and repeat icons get dimColor.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Sets the given track as a ringtone, notification or alarm sound.
     *
     * @param type
     *            The ringtone type.
     */
    private void setAsSound(int trackIndex, int type) {
        // Last step of the sound flow, reached after the permission checks. It refuses with a long
        // toast when external storage is not mounted, when there is no playlist or the index is
        // invalid, when the item is a live stream, or when a ringtone is asked for on a device
        // without a phone radio. Otherwise SetRingtoneService receives the item, the playlist
        // folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
                        .getItem(trackIndex) : null;
                if (item != null) {
                    // The live-stream and storage messages name the type through
                    // getRingtoneTypeName, which throws for any type other than the three
                    // RingtoneManager ones.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev519044.app753594.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev519044.app753594.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Audio270394.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio270394.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio270394.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up once and reuses it; if the view is missing, the text is ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects position in our list and starts it on the service. The item is taken from the
     * adapter, so nothing is sent until an adapter exists, and without a service only our list's
     * index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The play intent carries the track index, and startService delivers it whether or not
            // this activity is bound.
            Intent play = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            play.putExtra("com.mivorio.dev519044.app753594.extra.TRACK_INDEX", position);
            startService(play);
            // Clearing titleView makes updatePlaybackUi treat the title as stale and replace it
            // with the service's now-playing text.
            titleView = null;
            // Not bound yet: bind with the same intent and stop here; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(play, playbackConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered for comparison and
     * for the saved state even when the view is absent.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Start the Playlist expander service.
     */
    private void expandPlaylist() {
        // Asks the manager to expand the track resource arrays into the playlist. The builder's
        // list, with its name, source, saved modes and the class name as id, goes into the
        // manager's static loaded-playlist slot before startService. The intent names the four
        // arrays and PLAYLIST_FILE, with saving after expansion on.
        Intent intent = new Intent(
                "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio270394_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio270394/playlist_753594_519044_270394";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio270394_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio270394_track_files);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio270394_track_titles);
        intent.putExtra(
                "com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio270394_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio270394_track_types);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides this progress again.
        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use with this
     * activity as click and context listener. A null recyclerView ends the method early.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio270394
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position of the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The scroll position is restored from listIndex in the activity's own getPreferences
        // file, which savePlaybackState writes; this file is separate from getPrefs. The default
        // is the top row.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only if the service is stopped, or is paused on a different list. && binds
        // tighter than ||, so a stopped service plays whatever list it had. Example: with the
        // service paused on our own list and autoPlayTrack 2, nothing plays, and autoPlayTrack is
        // still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play, then clear it
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    // Nothing was requested: return before the flag reset below, which would
                    // change nothing.
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Returns the preferences for this app.
     */
    private SharedPreferences getPrefs() {
        // Named preference file for the shuffle and repeat modes, separate from the activity's
        // getPreferences file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev519044.app753594.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get preferred repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to OFF. valueOf throws IllegalArgumentException for a name
            // that is not a RepeatMode constant.
            String saved = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }

        // Reached only if getPrefs returned null: our list's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get preferred shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL, and valueOf throws for any name that is not
            // a ShuffleMode constant.
            String saved = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }

        // Reached only without preferences: our list's mode, then the service's, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Save playback state so we can pick up where we left off.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row as listIndex (0 when no row is fully visible), plus
        // the player state name and current index of our list. Nothing is written until the layout
        // manager exists. Called from onPause and before a refresh.
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Are we currently playing content from our current playlist?
     *
     * @return True if audio is playing and its from the current playlist. False
     *         otherwise.
     */
    private boolean isPlayingPlaylist() {
        // Compares playlists by isSameAs, not by reference, so an equal list loaded separately still
        // counts as playing.
        return audioService != null && playlist != null
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Determine if the user has granted the permission to write system
     * settings, where that permission is needed.
     */
    private boolean canWriteSettings() {
        // From API 23, writing system settings is a special permission checked with
        // Settings.System.canWrite. Earlier releases have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true if the device has a phone radio, or if this can't be
     * determined.
     */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules it out.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view. Before the menu exists, the request is kept in
     * progressPending, which onCreateOptionsMenu turns back into this call.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Used for the Stopped state: the seek bar goes to 0 and the time to 0:00, looking the bar up
     * again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * progressPending is cleared in both branches, so a menu created later does not show progress
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Update the UI when the service starts.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, since onStop clears it. Without a
        // service, or while another list plays, every control is reset: bar disabled at 0, play
        // shown, both times 0:00, title no_track, blinking stopped and rows redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // With a track loaded, the bar's range is the duration, and the position and
                // duration are drawn. A -1 from the service means unknown and shows 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when titleView was cleared (as playTrack does),
                    // when no text was set, or when it shows no_track. Any other text, such as an
                    // error message, stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Kick off the progress updates
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater keeps it going
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for changes to the seek bar while tracking touch
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress,
                                                  boolean isTouching) {
                        // Only user drags act. The service seeks only while our list plays, but
                        // the label follows the thumb whenever a service is bound.
                        if (isTouching) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });

                // Shows pause or play according to the service's state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Start the Playlist serializer service to save the playlist.
     */
    private void savePlaylist() {
        // Same static hand-off as expandPlaylist: our playlist goes into the manager's slot before
        // the SAVE intent, which names PLAYLIST_FILE.
        Intent intent = new Intent("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.action.SAVE", null,
                this, Audio270394_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio270394_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null) {
            // Visibility is forced back on because the blink may have left the time hidden.
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both modes are read from preferences, not from the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Populates the context menu for an item in the list.
     */
    @Override
    public void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the track position;
        // onContextItemSelected reads both back. Groups added here: 6 for track info, 1 ringtone,
        // 2 notification, 3 alarm and 4 share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // Track info is offered only for a real item, which also gives the menu its header title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, matching the refusal in setAsSound.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270394_activity_title);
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
    public String[] getParentClassNamesArray() {
        String[] parentClassNameArray = getResources().getStringArray(
                R.array.activity_000_classes);
        return parentClassNameArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.canReachParent(this,
                "material");

        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            // Returning from the write-settings screen. The permission is read again with
            // canWriteSettings rather than taken from resultCode. When it is granted and a track
            // is still pending, the flow moves on to the storage-permission step.
            case PERM_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermType != -1 && pendingTrackIndex != -1) {
                        requestPermissionForType(pendingPermType,
                                pendingTrackIndex);
                    }
                } else {
                    // Permission not granted
                    pendingPermType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super still runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * OnClick listener for the playback controls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play re-sends our playlist to the service and starts the track at our list's
                    // current index, or 0 without a list. With no service it does nothing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent play = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        play.putExtra(
                                "com.mivorio.dev519044.app753594.extra.TRACK_INDEX",
                                playlist != null ?
                                        playlist.getCurrentIndex() : 0);
                        play.putExtra("com.mivorio.dev519044.app753594.extra.PLAYER_TYPE", 0);
                        startService(play);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pause);
                        return;
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stop);
                        return;
                    }
                    break;
                // When our list is not the one playing, previous and next only move our list's
                // index and redraw the rows, so the next play starts from there.
                case R.id.prev:
                    // Has the service already started?
                    if (isPlayingPlaylist()) {
                        Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prev);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                // Same split as previous; the local step passes AdvanceReason.MANUAL.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                // The shuffle button toggles between the two modes, reading the current one from
                // preferences.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The user clicked on the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position from onCreatePlaylistItemContextMenu; -1 means the item did
        // not come from a track row.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 share one flow: if settings may be written, go straight to the storage
        // step, otherwise ask for write-settings access first. Both paths end in setAsSound, and
        // the click is reported as handled at once.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForType(PERM_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForType(PERM_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_NOTIFICATION, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                // Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForType(PERM_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_ALARM, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                // Share this track
                if (shareEnabled) {
                    // Sharing sends plain text through ACTION_SEND; a missing playlist or item
                    // shows a toast instead and nothing is started.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            // An item with neither title nor path is shared under the app's name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing pendingItem and showing the progress dialog is all that happens
                        // here; onPrepareDialog starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            case 11:
                // Cache the track and play after it's cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Only downloadable, non-live items are cached. Two PendingIntents are
                        // built: one for AudioService to play this track, handed to the cache
                        // service as the autoplay intent, and one that reloads PLAYLIST_FILE,
                        // carried inside the first.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Create a pending intent for playing the audio
                            // after it has been cached
                            int play_intent_id = IdGenerator.nextId();
                            // Each PendingIntent gets a fresh IdGenerator request code. With flags
                            // 0, PendingIntent.getService returns an existing PendingIntent, with
                            // its old extras, when both the request code and an equal intent
                            // match, so fresh codes keep each track's index and title.
                            Playlist currentList = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev519044.app753594.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.mivorio.dev519044.app753594.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra(
                                    "com.mivorio.dev519044.app753594.extra.PLAYER_TYPE",
                                    0);
                            if (currentList != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev519044.app753594.extra.PLAYLIST_ID",
                                        currentList.id);
                            }
                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev519044.app753594.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio270394_PlaylistManager.getPreferencePrefix());
                            // Empty titles are not sent.
                            if (title != null && !title.isEmpty()) {
                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev519044.app753594.extra.TITLE",
                                                title);
                            }
                            // Provide the play service with an intent we can
                            // use to reload the playlist if needed
                            Intent loadPlaylistIntent = Audio270394_PlaylistManager
                                    .createLoadIntent(this, PLAYLIST_FILE);
                            PendingIntent loadIntent = PendingIntent
                                    .getService(
                                            this,
                                            IdGenerator.nextId(),
                                            loadPlaylistIntent,
                                            0);
                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev519044.app753594.extra.PLAYLIST_LOAD_INTENT",
                                            loadIntent);

                            PendingIntent play = PendingIntent.getService(
                                    this, play_intent_id, playIntent, 0);

                            if (play != null) {
                                // With the cache service bound it is called directly. Otherwise a
                                // DOWNLOAD intent with FROM_URI, AUTOPLAY true and the play
                                // PendingIntent starts AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.path,
                                            false, true, play);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev519044.app753594.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev519044.app753594.extra.FROM_URI",
                                            audioItem.path);
                                    intent.putExtra(
                                            "com.mivorio.dev519044.app753594.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev519044.app753594.extra.AUTOPLAY_INTENT",
                                            play);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            case 12:
                // Cache track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Same eligibility as the cache-and-play group, without autoplay:
                        // download(path) when bound, otherwise a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.path);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev519044.app753594.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI",
                                        audioItem.path);
                                intent.putExtra(
                                        "com.mivorio.dev519044.app753594.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Canceling needs the bound service and has no intent fallback; without it the
                    // case ends at the final return true.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.path);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: {
                // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when our list is the one the service holds and trackIndex is
                    // its current index. Retries and autoplay are switched off before the pause
                    // intent.
                    boolean sameList = playlist.isSameAs(audioService
                            .getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(stop);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop playback
                if (audioService != null && playlist != null) {
                    // Same guard as pause, followed by the stop intent.
                    boolean sameList = playlist.isSameAs(audioService
                            .getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stop);
                        return true;
                    }
                }
                break;
            case 18:
                // Reset playback progress
                if (audioService != null && playlist != null) {
                    // For the current track of the playing list, the player also seeks to 0. For
                    // any other track, only the cache service's stored progress, keyed by
                    // getItemKey, is set to 0. Rows are redrawn when something changed.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean progressChanged = false;
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(
                                    playlist.getItemKey(trackIndex), 0);
                        }
                        progressChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(
                                    playlist.getItemKey(trackIndex), 0);
                            progressChanged = true;
                        }
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Remove from cache
                if (playlist != null) {
                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // otherwise; both report the click as handled.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.path);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev519044.app753594.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI",
                                    audioItem.path);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every case that ends in break still reports the item as handled, even if it did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio270394_activity_title);

        // Inflate the music controls
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a ViewStub and are inflated here, before the button lookups
        // below; a null inflation hides the stub.
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's inflated view under the layout's own id rather than renaming it.
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Each control that is found gets this activity as its click listener, and onClick
        // switches on the view id. Missing views are skipped.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is assumed present from here on: playTrack, updatePlaybackUi and
        // AudioServiceReceiver call getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name once
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // True if the track info dialog was showing or being fetched
        boolean trackInfoPending;
        // Restores the dialog and action bar state written by onSaveInstanceState, under the same
        // keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was running, so it counts as pending even if the
            // dialog was not showing.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);

            // Restore these action bar states
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also finds titleView, so updatePlaybackUi keeps this text unless
            // it is no_track.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the intent
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once both the playlist and the service are
            // ready; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is not already loading or expanding, the playlist comes from one of two
        // places. Expandable arrays are loaded from PLAYLIST_FILE through the manager; other
        // arrays are built into a list right here.
        if (!Audio270394_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio270394_track_types, R.array.Audio270394_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is a day normally, and 0 while track info is showing or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio270394/playlist_753594_519044_270394";
                Playlist.PlaylistBuilder tracks = builder.addTracks(
                        this,
                        R.array.Audio270394_track_files,
                        R.array.Audio270394_track_titles,
                        R.array.Audio270394_track_descriptions, R.array.Audio270394_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // A directly built list takes the saved modes and the class name as id, as in
                // expandPlaylist.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // Only this path fills the adapter here; the manager path fills it when
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist has been loaded. Does it need to be re-expanded?
            if (savedInstanceState == null) {
                // The manager is busy with an earlier request, whose broadcast will deliver the
                // list. A fresh start recomputes the flags; a restored instance already has them
                // from the bundle.
                refreshNeeded = playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio270394_track_types,
                                R.array.Audio270394_track_files);
            }
            // Progress is shown again if an expansion is still running.
            if (Audio270394_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set default stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info dialog's view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a recreated
            // activity does not show the dialog again.
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // Canceling the progress dialog cancels a running task, clears pendingItem and
                // removes the dialog, so a later showDialog builds a new one. Without a task,
                // cancel only dismisses it.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With share enabled, the share item is always shown as an icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when refresh applies. A progress request made before the menu
        // existed is replayed now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata task and drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the playlist is expanded again, so
            // refreshPlaylistAdapter can restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The repeat items need a playlist; without one they go to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            // The share text comes first from the service's now-playing text when it has a track,
            // ignoring no_track and appending a URL item's path. Failing that, it comes from our
            // list's current item through buildNowPlayingText, and last from the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(
                                    R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(playlist
                            .getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameRes));
                }

                // Launch share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            // The shuffle items apply the mode but leave itemHandled false, so
            // super.onOptionsItemSelected still sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                break;
            default:
                itemHandled = false;
                break;
        }
        // Unhandled items return whatever super returns.
        if (!itemHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause, and configChanging is reset.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showDialog. For the info dialog it fills the title, falling back to
        // track_has_no_title, then shows or hides the artist, album, year, stream and description
        // sections. Each section's heading, rule and text appear only when its text is non-empty.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                        .findViewById(R.id.year_heading);
                line = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // For the progress dialog, this starts the fetch for pendingItem. Live streams use
            // StreamStatusTask unless the path failed last time; other items read tags from an
            // asset or a remote path. Each branch with an item ends by removing this dialog and
            // showing the info dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.path)) {
                        pendingItem = item;
                        StreamStatusTask.Listener callback = new StreamStatusTask.Listener() {

                            @Override
                            public void onStatusLoaded(final LoadResult result) {
                                lastBadHtml = null;
                                onTrackInfoLoaded(item, result);
                            }

                            @Override
                            public void onError(final String message, final int code) {
                                // Codes -1 and -3 mark the stream path as bad, so the next request
                                // skips the task. Any error shows the item with an empty result.
                                if (code == -3 || code == -1) lastBadHtml = item.path;
                                onTrackInfoLoaded(item, LoadResult.empty());
                            }
                        };
                        StreamStatusTask task = new StreamStatusTask(callback);
                        trackInfoTask = task;
                        task.execute(item.path);
                        return;
                    }
                    // A path that failed last time goes straight to the empty result.
                    onTrackInfoLoaded(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                // The callback clears the task and pending item, then on the main thread swaps the
                // dialogs and fills the fields: the loaded title or else the item's, the loaded
                // artist, album and year, no stream block, and the item's description.
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
                        lastBadHtml = null;
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    trackInfoTitle = (title != null && title.length() > 0)
                                            ? title
                                            : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder when one is set: folder
                // "audio" with path "a.mp3" opens "audio/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.path;
                        String audioFolder = playlist.folder;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            path = audioFolder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onTrackInfoLoaded(null, null, null, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is treated as a remote path.
                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                trackInfoTask = task;
                task.execute(item.path);
                return;
            }
            // With no pending item, the progress dialog is removed on a later main-loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode. Repeat below does the
        // same, with OFF as the default entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleSubItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(shuffleSubItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatSubItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatSubItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(repeatSubItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code is the PERM_ type, and the track comes from pendingTrackIndex, set
        // before the prompt. An empty grantResults array, as when the prompt is interrupted,
        // counts as denied. The pending fields are reset afterward for every code, including those
        // passed to super.
        switch (requestCode) {
            case PERM_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again,
        // SAVED reloads PLAYLIST_FILE with a day's max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio270394_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Re-load playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog and action bar state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is running, and onCreate reads it as track info
        // pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress bar state
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        // Save the current action bar icons
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service, creating it if needed.
        if (!serviceBound && !serviceStarting) {
            // serviceStarting marks a bind in flight, so a second onStart does not bind again. The
            // START intent with player type 0 creates the service if needed.
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.mivorio.dev519044.app753594.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev519044.app753594.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts, and is registered only when absent.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev519044.app753594.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev519044.app753594.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev519044.app753594.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev519044.app753594.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev519044.app753594.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create ringtone receiver and register it with our local broadcast
            // manager
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev519044.app753594.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Create playlist receiver and register it with our local broadcast
            // manager
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // The playlist receiver covers loaded, not loaded, saved, expanded and error
            // broadcasts from the manager.
            intentFilter
                    .addAction("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever is known now; onServiceConnected redraws once the bind
        // completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are written back on each stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            // Save playlist if it isn't already being saved
            if (!Audio270394_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService.
        if (serviceBound || serviceStarting) {
            // Unbinding only if a bind was made; unbindService throws for a connection that was never bound.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start, and the refresh
        // progress is hidden.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDark) {
        // A primary color of -1 leaves the controls' background alone. primaryDark goes to
        // applyThemeColors, where -1 again means use the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for intents from the SetRingtoneService service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev519044.app753594.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver that receives intents from the PlaylistManager service and
     * responds to them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sameList is worked out before playlist is replaced. It is true when the service has
            // no list or its list matches the old playlist by isSameAs, and false without a
            // service.
            if ("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded from the serialized file
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null ?
                        true :
                        audioService.getPlaylist().isSameAs(playlist));
                // The saved modes override those stored with the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio270394_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync the index into the list and hand it over, fill the adapter, draw
                    // the icons, write the list back to PLAYLIST_FILE, then hand it over again if
                    // the service was on the old list.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraws the controls and restores the blink for a paused player holding this
                    // list.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We need to expand the list
                expandPlaylist();
            } else if ("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion finished: the same adoption as for a loaded list, but without the
                // save, since the expand intent asks the manager to save after expanding. Progress
                // is hidden even when no list came back.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null ?
                        true : audioService.getPlaylist()
                        .isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio270394_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev519044.app753594.Audio270394.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error message received
                String code = intent
                        .getStringExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS");
                // The STATUS extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // changes the screen, by hiding progress.
                if (code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receiver that allows the AudioService to talk to this Activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless our list is the one the service holds, so another
            // list's playback does not touch this screen.
            if (!isPlayingPlaylist()) {
                // If this is not the current list, we don't respond
                return;
            }

            if ("com.mivorio.dev519044.app753594.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent
                        .getStringExtra("com.mivorio.dev519044.app753594.extra.STATE");
                intent.getIntExtra("com.mivorio.dev519044.app753594.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant; valueOf throws
                // otherwise.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button and the new title and resets the time,
                    // ahead of Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title to empty, unless the title
                    // already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing redraws everything, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev519044.app753594.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev519044.app753594.extra.SEEK_POSITION", 0);
                    // The position extra defaults to 0 when missing.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev519044.app753594.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev519044.app753594.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped and a real title on
                // screen, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev519044.app753594.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev519044.app753594.broadcast.ERROR".equals(action)) {
                // Error message received
                String msg = intent
                        .getStringExtra("com.mivorio.dev519044.app753594.extra.ERROR_MESSAGE");
                // The error message takes the title's place.
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }

    }

    /**
     * Background task which syncs the cache status of the playlist items with
     * the cache service and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist, the cache service and the audio
         * service through it.
         */
        Audio270394 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and returns whether any cache entry changed; onPostExecute
            // then redraws the list. Fields are read from the activity as they are at each step.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // autoDelete gates the file-existence check: while it is false, every cached file
                // is treated as missing. autoQueue gates downloading QUEUED items.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isWifiOnly();
                if (activity.audioService != null) {
                    boolean currentListPlaying = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When another list plays, currentItem is an empty item, so currentlyPlaying
                    // is false for every row.
                    AudioItem currentItem = currentListPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Go through the list to try to match audio item paths
                    // with cache items
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.path;
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(path);
                                // For an entry flagged as downloaded, the flag is cleared when its
                                // file is not found.
                                if (cacheItem.downloaded) {
                                    boolean available = false;
                                    if (autoDelete) {
                                        available = isCachedFileAvailable(activity,
                                                cacheItem.localPath);
                                    }
                                    if (!available) {
                                        activity.cacheService.setItemFlag(path,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    if (autoDelete) {
                                        available = isCachedFileAvailable(activity,
                                                cacheItem.localPath);
                                    }
                                    if (available) {
                                        // The file is still available
                                        activity.cacheService.setItemFlag(path,
                                                true);
                                    } else {
                                        // The file no longer exists
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are downloaded when autoQueue is on and the item is
                                // eligible. A PLAYING or STREAMING entry that is not the service's
                                // current item is set to STOPPED.
                                if (autoQueue
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                item.path);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentListPlaying || !currentlyPlaying)) {
                                    // The item is marked as streaming or playing,
                                    // but it isn't, so mark it as stopped
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while it plays, and PAUSED while paused.
                            if (currentListPlaying && currentlyPlaying) {
                                // Set the item's status while we're at it
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and no play states
                    // are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        String path = null;
                        if (item != null) {
                            path = item.path;
                            if (activity.cacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean available = false;
                                    if (autoDelete) {
                                        available = isCachedFileAvailable(activity,
                                                cacheItem.localPath);
                                    }
                                    if (!available) {
                                        activity.cacheService.setItemFlag(path,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    if (autoDelete) {
                                        available = isCachedFileAvailable(activity,
                                                cacheItem.localPath);
                                    }
                                    if (available) {
                                        // The file is still available
                                        activity.cacheService.setItemFlag(path,
                                                true);
                                    } else {
                                        // The file no longer exists
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Skips the redraw when cancelled; otherwise redraws the rows if anything changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
