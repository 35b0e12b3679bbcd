/*
 * Runs a playlist player screen. It obtains a playlist, shows it in a RecyclerView and drives a
 * bound AudioService with play, pause, stop, previous and next intents, mirroring the service's
 * state in a seek bar, time labels, a title line and play/pause buttons. A playlist that is not
 * expandable is built directly from resource arrays in onCreate; an expandable one arrives
 * asynchronously from Audio270387_PlaylistManager as local broadcasts and is then reconciled with
 * whatever the service already holds. Shuffle and repeat modes are stored in private
 * SharedPreferences and pushed into both the activity's playlist and the service's copy. The
 * service binding and the broadcast receivers live between onStart and onStop, so code that
 * touches audioService checks it for null.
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

/**
 * Serves as its own click listener for the transport buttons and as both the item-click and the
 * context-menu listener of PlaylistAdapter, which is why refreshPlaylistView passes this activity
 * to the adapter three times.
 */
public class Audio270387 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemContextListener {
    /**
     * The same file name goes with the load, save and expand requests, so all three manager
     * operations work on one stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio270387_playlist.json";
    /**
     * Carries the playlist position the service should start from; the play button, playTrack and
     * the download-and-play path all set it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev519044.app753594.extra.TRACK_INDEX";
    /**
     * Every place in this class that sets this extra passes 0, and the STATE_CHANGED receiver
     * reads it and discards the value, so the playerType field has no effect on these intents.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev519044.app753594.extra.PLAYER_TYPE";
    private static final String EXTRA_PL_MGR_FILENAME = "com.mivorio.dev519044.app753594.PlaylistManager.extra.FILENAME";

    /**
     * Static, so one helper is shared by every instance of this activity; it is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * -1 marks "not resolved yet"; onCreate replaces it with the app-name resource id, which the
     * share actions use for their fallback text.
     */
    int appId = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Together with pendingRingtoneType this carries a ringtone request across the asynchronous
     * permission round trips (settings screen, runtime permission dialog). The code keeps the pair
     * in step: both are set together and every exit path resets both to -1, which means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist index of the chosen track, not a RingtoneManager
     * type; the type is derived later from pendingRequestCode.
     */
    private int pendingRingtoneType = -1;

    /**
     * Lowercases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One click listener serves both buttons and tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers the back key and touches
     * outside the dialog, which produce no button click.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dlg = b.create();
        dlg.show();
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install time, so only M and
     * later need the runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First stage of setting a ringtone when the app may not write system settings. The pending
     * pair is stored before the dialog because the settings screen returns through
     * onActivityResult under request code 50, where the pair is read back and handed to
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user can allow this package to
                                // modify system settings; the outcome is only visible by
                                // re-checking canWriteSettings in onActivityResult, since that
                                // screen's result code says nothing about the grant.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev519044.app753594"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clearing here means a later onActivityResult for code 50 finds
                                // nothing pending and cannot replay an abandoned request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            // Any other button value is treated like a refusal and clears the
                            // pending request too.
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Dismissing with back or an outside touch also abandons the request.
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second stage: writing the ringtone file needs WRITE_EXTERNAL_STORAGE. Three outcomes: show a
     * rationale dialog, ask for the permission directly, or, when already granted, call
     * setRingtone at once. In the first two cases the pending pair stays set so
     * onRequestPermissionsResult can finish the job.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after the user has denied the permission once without
            // choosing not to be asked again, which is when an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Runs later, when the user taps OK, so it reads the
                                        // request code from the field; the answer comes back to
                                        // onRequestPermissionsResult under that code.
                                        ActivityCompat.requestPermissions(
                                                Audio270387.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system dialog is requested directly with the
                // original request code; the pending fields are deliberately left set because the
                // result handler reads the track index from pendingRingtoneType.
                ActivityCompat.requestPermissions(
                        Audio270387.this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type; a code outside the three
            // constants does nothing but still clears the pending pair below.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_RINGTONE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_RINGTONE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so nothing may stay pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Completes the runtime-permission path. An empty grantResults array is what the platform
     * delivers when the request is interrupted, so the length is checked before index 0; only one
     * permission was requested, so only the first result matters. The track index comes from
     * pendingRingtoneType, not from the callback. Codes other than the three ringtone codes go to
     * the base class, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_RINGTONE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_RINGTONE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Tells the base activity to set up its toolbar for this screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns false for the base class's custom window color handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activities come from the shared string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation is offered only when the shared helper finds a reachable parent for the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    /**
     * Named preference file for the shuffle and repeat modes. It is separate from the activity's
     * default getPreferences store, which holds listIndex, playerState and currentTrack.
     */
    private static final String PREFS_NAME = "com.mivorio.dev519044.app753594.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and parses it with Enum.valueOf; an absent key yields SEQUENTIAL.
     * valueOf throws IllegalArgumentException for a name that is not a constant, so renaming a
     * ShuffleMode constant would make previously stored values fail here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String stored = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
        // valueOf never returns null, so this fallback chain (activity playlist, then service,
        // then SEQUENTIAL) only runs when no preferences object was obtained.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, under the key REPEAT_MODE with OFF as the default for an
     * absent key; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String stored = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stored);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is not trusted; canWriteSettings is asked again. If access is now granted and a
     * request is pending, the flow moves on to the storage permission stage; otherwise the pending
     * request is dropped. All codes still reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service (resetting its retry counter)
            // before sending the play action, so the service always starts from this screen's
            // list. With playlist at index 3 the intent carries 3; with no playlist it carries 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, the service moves back a track.
                // Otherwise only the local cursor moves and the list is repainted; no playback
                // starts.
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                // Mirrors the previous button; the local fallback advances with
                // AdvanceReason.MANUAL.
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle read back from the stored preference, so it stays
                // correct across restarts.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two
                // taps starting from OFF leave ALL_TRACKS stored and show the repeating_all_songs
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Looked up lazily and cached; updatePlayPauseButtons fills these if onCreate did not.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reassigned by every updateSeekBar call and cleared in onStop, so the runnable and listeners
     * see the view of the current layout.
     */
    private SeekBar seekBar;

    /**
     * Builds share text such as "Title (Author, Year, Album)", leaving out missing parts: with
     * only a year and an album it gives "Title (Year, Album)". URL items also get their path
     * appended. Items with no title fall back to the path; items that have neither give an empty
     * text.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            // With no title the label is just the path. A URL path is not appended a second time
            // in this branch; an item with neither title nor path leaves label empty.
            if (title == null || title.length() <= 0) {
                title = item.path;
                if (title != null && title.length() > 0) {
                    label = item.path;
                }
            } else {
                String author = item.author;
                String year = item.year;
                String album = item.album;
                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // The parenthesised part is added only when at least one of author, year or album
                // is non-empty; a title alone stays bare, for example "Song".
                if (hasAuthor || hasYear || hasAlbum) {
                    String trackInfo = title + " (";
                    if (hasAuthor) {
                        trackInfo += author;
                        if (hasYear) {
                            trackInfo += ", " + year;
                            if (hasAlbum) {
                                trackInfo += ", " + album;
                            }
                        } else if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                    }

                    trackInfo += ")";
                    title = trackInfo;
                }

                // URL items get their path after a space, for example a title "Live" with a URL
                // path gives "Live " followed by the path.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.path;
                }
                label = title;
            }
        }

        // The label goes into the listening_to format string; an empty label returns an empty
        // string instead, which lets the share handler substitute the app name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it to
     * decide whether it still needs to bind.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart will not bind a second
     * time while a connection is on its way, and onStop still unbinds if the connection never
     * completed.
     */
    private boolean bindPending;

    /**
     * Runs once the binding succeeds and brings the screen and the service into agreement about
     * which playlist is active.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef; later code still checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls immediately, because playback may already be running from an
            // earlier session.
            updateSeekBar();

            // If the service is paused on this playlist, the time label resumes blinking to show
            // the paused state.
            if (audioService != null && isServicePlaylistCurrent()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Three cases. If the service has no playlist or an empty one, it receives this
            // screen's list with autoplay off. If isSameAs matches, the activity adopts the
            // service's instance, so both share one object and one cursor. Otherwise the service
            // keeps the other playlist it is playing and nothing is handed over.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A track requested by the launch intent wins over playFirstOnConnect. Both are
                // reset so the autoplay happens only once, even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The indicators come from the stored preferences rather than from the service, so the
            // user's last choice is shown.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Set only from cacheConnection; the download, delete and reset-position actions fall back to
     * sending intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheObserver cacheObserver;

    /**
     * On connection the cache service first switches to the shared cache file and then loads and
     * merges this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio270387_cache.dat");
        }

        // The observer reference is dropped along with the connection.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Playlist index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay
     * request.
     */
    private int autoPlayTrack = -1;
    /**
     * Reset to false in onCreate; consumed, like autoPlayTrack, by whichever of onServiceConnected
     * or refreshPlaylistView runs with both a playlist and a service.
     */
    private boolean playFirstOnConnect;

    /**
     * Shows the current playlist. It creates the adapter on the first call and swaps its playlist
     * afterwards, restores the scroll position saved in onPause, and then runs any pending
     * autoplay request. Returns early when the recycler does not exist yet.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter rawAdapter = recycler.getAdapter();
        if (rawAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    Audio270387.this,
                    Audio270387.this,
                    Audio270387.this,
                    playlist,
                    R.layout.audio_list_row_audio270387);
            recycler.setAdapter(adapter);
        } else {
            // The cast relies on this class only ever installing a PlaylistAdapter on the
            // recycler.
            PlaylistAdapter adapter = (PlaylistAdapter) rawAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by saveListIndex in onPause, so the list reopens near where the
        // user left it; it defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay only starts a track when the service is stopped, or paused on a
        // different playlist, so a running or paused session of this same playlist is not
        // interrupted. The request is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores it and
     * updates the indicator. Switching to SEQUENTIAL only changes the mode field; no shuffle call
     * runs.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When the service holds the same object as playlist (adopted in onServiceConnected), that
        // object was just shuffled above; hasSameOrder lets the code skip shuffling it a second
        // time.
        Playlist audioPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !audioPlaylist.hasSameOrder(playlist);
                }
                if (shouldShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously and returns a success flag; getShuffleMode reads this key
        // back on the next toggle.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu path passes null here, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeTint; any other mode resets the
     * shuffle drawable and tints it with inactiveTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter and the activity's playlist through its
     * field; either side may be absent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat icon and differ only in tint; ONE_TRACK switches
     * to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid toggles replace the message instead of
     * queuing several toasts.
     */
    private Toast toast = null;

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
     * The main gate for UI updates: false when either side is null or when isSameAs does not match
     * the service's playlist, so a screen showing a different list ignores the service's progress
     * and events.
     */
    private boolean isServicePlaylistCurrent() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Reacts only to user drags. The service seeks only when it is playing this playlist, but the
     * time label follows the thumb in every case.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do.
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do.
                }
            };

    /**
     * Polls the service's position once a second and reposts itself only while the service reports
     * playing, so the polling ends by itself after a pause or stop and updateSeekBar restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; setProgress(-1) is clamped by ProgressBar to
                    // its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText always mirrors the title text. It is saved in the instance state and compared
     * with the no_track string to decide whether the title may be overwritten.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lazy lookup; the view reference is kept for later calls.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible and inverts blinkVisible for
     * the next call; with no cached label view it does nothing.
     */
    private BlinkController blinkController
            = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int vis = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Forces the label visible after stopping, so it cannot stay hidden in the middle of a blink.
     * Nothing happens when the label view has not been looked up yet.
     */
    private void stopTrackTimeBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws the player panel from the service. When the service is playing this playlist the
     * seek bar is enabled, its maximum set to the track duration and its progress to the current
     * position, and polling starts if audio is playing. Otherwise the whole panel returns to an
     * idle "no track" state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int trackLength = audioService.getDuration();
                    seekBar.setMax(trackLength);
                    // The title is replaced only when nothing is shown yet or it still says
                    // no_track, so a stream title or error message set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The duration is read again for the label; -1 shows "0:00".
                    trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTotalTime(TimeFormatter.format(trackLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // The service has no track loaded, so the bar rests at zero while staying
                    // enabled.
                    seekBar.setProgress(0);
                }
                // The listener is attached only in the enabled branch, so drags on a disabled bar
                // never reach the service.
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackTimeBlink();
                // Rows are repainted so they no longer show play state for a playlist the service
                // is not playing.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while audio is playing and the
     * service holds this playlist, for example a service playing another screen's list still
     * leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isServicePlaylistCurrent());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Its onReceive ignores every intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and,
     * when a service exists, with the current playback state. Everything is reached through the
     * activity field. It returns whether any entry changed so onPostExecute can decide whether to
     * repaint.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio270387 activity;
        @Override
        protected final void onCancelled() {
        }
        /**
         * A cached file counts only when the cache service maps the path to a file that exists on
         * disk; no cache service or an empty path yields false.
         */
        private boolean isCached(String path) {
            if (activity.audioCacheService != null) {
                if (path != null && path.length() > 0) {
                    String cachePath = activity.audioCacheService.getFilePath(path);
                    if ((new File(cachePath)).exists()) {
                        return true;
                    }
                }
            }
            return false;
        }
        /**
         * Two loops over the playlist. With a service, entries are also marked with the playing,
         * streaming, paused or stopped state. Without one, only the downloaded flags and
         * DOWNLOADED status are checked against the files. Both loops stop early when the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didModify = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean cacheWifiOnly = CacheSettings.isWifiOnly();
                if (activity.audioService != null) {
                    final boolean currentIsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, AudioItem.empty() is used as the
                    // current item, so isCurrent is computed against an empty item.
                    final AudioItem currentItem = (currentIsPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.path;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(path)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // The entry claims a download, but caching is disabled or its file
                                // is gone, so the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if ((!allowCache || !isCached(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        didModify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!allowCache || !isCached(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemStatus(
                                                path,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    didModify = true;
                                }
                                // Queued items are started here only in wifi-only mode, and only
                                // when downloadable and not a live stream.
                                final CacheItem.CacheState oldState = cacheItem.state;
                                if (cacheWifiOnly && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.path);
                                    }
                                } else if (oldState == CacheItem.CacheState.STREAMING
                                        || oldState == CacheItem.CacheState.PLAYING) {
                                    if (!currentIsPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(
                                                path, CacheItem.CacheState.STOPPED);
                                        didModify = true;
                                    }
                                }
                            }
                            // The current item takes STREAMING or PLAYING from the service while
                            // audio plays, PAUSED while paused; a stopped service leaves its entry
                            // as it is.
                            if (currentIsPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                path, CacheItem.CacheState.PLAYING);
                                    }
                                    didModify = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            path, CacheItem.CacheState.PAUSED);
                                    didModify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no playback state to copy, so only the
                    // downloaded-file checks run.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.path;
                            if (activity.audioCacheService.isInCache(path)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if ((!allowCache || !isCached(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        didModify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!allowCache || !isCached(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemStatus(
                                                path,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    didModify = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task's result type is Object.
            return didModify ? Boolean.TRUE : Boolean.FALSE;
        }
        /**
         * The platform does not call onPostExecute for a cancelled task; the isCancelled check
         * also guards the case where cancel arrives after doInBackground returned. Rows are
         * repainted only when an entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean didModify = (Boolean) result;
            if (!isCancelled() && didModify) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product is computed in int and fits below
     * 2,147,483,647.
     */
    private static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;

    /**
     * Asks the playlist manager service to load the stored playlist file, passing maxAgeMs
     * unchanged; onCreate sends 0 while a track-info dialog is being restored and one day
     * otherwise. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers startPlaylistExpand.
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent(
                "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.action.LOAD",
                null,
                this,
                Audio270387_PlaylistManager.class);
        intent.putExtra(EXTRA_PL_MGR_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Fixed type label reported to the base class for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270387_activity_title);
    }

    /**
     * Starts the binding and registers the three local receivers. Each step is guarded, by the
     * binding flags or a null receiver field, so a repeated onStart cannot bind or register twice.
     * updateSeekBar runs last and shows the idle state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; bindPending blocks a second bind before
        // onServiceConnected runs.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent service = new Intent(
                    "com.mivorio.dev519044.app753594.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            service.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(service, playbackConnection, BIND_AUTO_CREATE);
        }
        // Playback events from the service; AudioServiceReceiver drops them unless the service is
        // playing this screen's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev519044.app753594.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev519044.app753594.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev519044.app753594.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev519044.app753594.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev519044.app753594.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        // Result broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev519044.app753594.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        // Answers to load, expand and save requests sent to the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter pmFilter = new IntentFilter(BROADCAST_PL_MGR_LOADED);
            pmFilter.addAction(BROADCAST_PL_MGR_NOT_LOADED);
            pmFilter.addAction(BROADCAST_PL_MGR_SAVED);
            pmFilter.addAction(BROADCAST_PL_MGR_EXPANDED);
            pmFilter.addAction(BROADCAST_PL_MGR_ERROR);
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes what onStart set up and stops pending work: the expandable playlist is saved first,
     * the cache task is cancelled, the service is unbound and all receivers are unregistered.
     * Cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves to the same file are not
        // queued.
        if (playlistExpandable && !Audio270387_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(/* mayInterruptIfRunning */ true);
            cacheSyncTask = null;
        }
        // Unbinding is also needed when only a bind was requested; serviceBound and bindPending
        // are cleared but audioService keeps its reference.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forces setTrackTitle and updateSeekBar to look their views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The scroll position is stored here rather than in onStop; retaining goes back to false after
     * each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListIndex();

        retaining = false;
    }

    /**
     * Records the first fully visible row. findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION (-1) when no row is fully visible, which is stored as 0. The playlist's player
     * state name and current index are written alongside when a playlist exists.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value must match in both places
     * or the restored field keeps its default.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_ACTIVITY_STATUS_TEXT = "StatusText";

    /**
     * Keeps what the track-info dialogs need across recreation: the item whose metadata was being
     * fetched, the last stream path recorded by a failed query, the collected fields and flags,
     * and the dialog's scroll offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is showing; otherwise the previous trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(
                KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_ACTIVITY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, coming back to the screen refreshes from the manager's status:
     * EXPANDED starts a new expansion, SAVED loads the stored file (at most one day old), and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio270387_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DEFAULT_MAX_AGE_MS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Supplies the layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast actions sent by the playlist manager and registered in onStart; they must match
     * its strings exactly.
     */
    private static final String BROADCAST_PL_MGR_LOADED
            = "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PL_MGR_NOT_LOADED
            = "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PL_MGR_SAVED
            = "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PL_MGR_EXPANDED
            = "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PL_MGR_ERROR
            = "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.broadcast.ERROR";

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // Brings the newly loaded playlist in line with what the service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // In both callers in this class, playlist already refers to newPlaylist when this runs, so
        // the comparison below is between the service's list and the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                // When the service's list differs, the new list is handed over only if isSameAs
                // matches; otherwise the method returns and the service keeps the unrelated
                // playlist it is playing.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index is still the one
                    // playing. Otherwise the playing item is looked up in the new list by item,
                    // then by path. For example, service index 4 no longer matching, but the item
                    // found at 7, makes 7 the new current index; a failed search leaves the cursor
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(currentItem.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so rows show the right play
                // marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies playlists arriving from the manager. LOADED and EXPANDED both swap in the new
     * playlist while keeping the stored modes, synchronise it with the service and redraw;
     * NOT_LOADED falls back to expanding; errors only stop the refresh animation for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PL_MGR_LOADED.equals(action)) {
                // If the service is playing the current playlist, we must
                // synchronize the playback.
                boolean wasCurrentPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so a loaded playlist cannot override the
                // user's stored shuffle and repeat choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio270387_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager; savePlaylistToFile also
                    // makes it the manager's current playlist.
                    savePlaylistToFile();
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraws the panel against the swapped playlist, then restores the paused
                    // blink exactly as onServiceConnected does.
                    updateSeekBar();

                    if (audioService != null && isServicePlaylistCurrent()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PL_MGR_NOT_LOADED.equals(action)) {
                // Nothing usable was stored (or it was too old), so the playlist is rebuilt from
                // the resource arrays.
                startPlaylistExpand();
            } else if (BROADCAST_PL_MGR_EXPANDED.equals(action)) {
                // If the service is playing the current playlist, we must
                // synchronize the playback.
                boolean wasCurrentPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio270387_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh action never stays spinning
                // after an expansion finishes.
                stopRefreshAnimation();
            } else if (BROADCAST_PL_MGR_SAVED.equals(action)) {
                // Nothing to do.
            } else if (BROADCAST_PL_MGR_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev519044.app753594.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony available when the type is a phone ringtone. Each failure shows its
     * own toast. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type; its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index))
                        ? playlist.getItem(index)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE and gets false; if no
     * TelephonyManager is returned, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId = -1;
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
                throw new IllegalArgumentException("Invalid type: "+ type);
        }
        return getString(resId);
    }

    /**
     * Both result actions are recognised and neither triggers any action on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev519044.app753594.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev519044.app753594.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.action.SAVE",
                null,
                this,
                Audio270387_PlaylistManager.class);
        intent.putExtra(EXTRA_PL_MGR_FILENAME, PLAYLIST_FILENAME);
        Audio270387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Created first thing in onCreate, since onStart registers the receivers through it; local
     * broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Turns service broadcasts into UI updates. Everything is dropped unless the service is
     * playing this screen's playlist, so another screen's playback cannot disturb this panel.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev519044.app753594.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev519044.app753594.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or not a PlayerState name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);

                switch (newState) {
                    // After a stop the title is blanked, unless it already reads no_track, in
                    // which case it keeps that text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTrackTimeBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // The pause button is shown already while preparing, so the user can stop a
                    // slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A full updateSeekBar picks up the new duration and restarts the
                    // once-a-second progress polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTrackTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                // Rows are repainted for every state change so the playing marker moves with the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev519044.app753594.broadcast.POSITION_CHANGED".equals(action)) {
                // Pushed positions keep the bar current between the polling ticks; a missing extra
                // reads as 0.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev519044.app753594.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }

            } else if ("com.mivorio.dev519044.app753594.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text means no track. A non-empty text arriving while the service is
                // stopped blanks the title if it showed anything but no_track; for example, a
                // stopped service sending a station name leaves the title empty.
                String text = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev519044.app753594.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("com.mivorio.dev519044.app753594.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a broadcast without a message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * The playlist shown on screen; onServiceConnected may replace it with the service's own
     * instance so both share one object.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it still points at
     * the last bound service.
     */
    private AudioService audioService;

    /**
     * Toggled on every blink step; false makes the next step hide the label.
     */
    private boolean blinkVisible = false;

    /**
     * Zeros the bar and the time label without touching the duration or title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown, so they
     * agree with the indicator buttons. The repeat switch starts from repeat_mode_off, which also
     * covers any unexpected value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sub;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        sub = (item != null) ? item.getSubMenu() : null;
        if (sub != null) {
            int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
            item = sub.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        sub = (item != null) ? item.getSubMenu() : null;
        if (sub != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
            }
            item = sub.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Kept only while needRefresh is true; startRefreshAnimation and stopRefreshAnimation use it
     * to show the spinning action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is available. It is also saved in the instance
     * state.
     */
    private boolean refreshPending;
    /**
     * Set in onCreate when the playlist is expandable; otherwise the refresh item is removed from
     * the menu.
     */
    private boolean needRefresh;
    private boolean shareMenuEnabled = true;
    /**
     * The share item is forced into the toolbar with its icon. The refresh item is kept only when
     * the playlist can be expanded, and an animation requested earlier starts now. The menu is
     * finished by the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into its container when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True from a configuration-change retention request until the next onPause.
     */
    private boolean retaining;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs. The track-info view is inflated once and kept in
     * trackInfoView so onPrepareDialog can fill it; OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog stops the running task and removes the dialog, so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                return builder.create();

            case DIALOG_ID_METADATA:
                String message = getString(R.string.getting_track_info);
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_ID_METADATA);
                                }
                            }
                        });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Filled by the metadata callbacks and setStreamTrackInfo, read by onPrepareDialog, and saved
     * and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset reapplied when the dialog is prepared; new results reset it to 0.
     */
    int trackInfoScrollY;

    /**
     * True while the track-info dialog should be visible; onPrepareDialog fills the view only when
     * it is set.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Fills the track-info view or starts the metadata fetch. Each info section (heading,
     * underline, text) is shown only when its text is non-empty and hidden with GONE otherwise, so
     * empty fields leave no gaps.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing title is replaced by the track_has_no_title text rather than
                        // left blank.
                        String title = (trackTitle != null && trackTitle.length() > 0)
                                ? trackTitle
                                : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted because the view has not been laid out with the
                            // new text yet; scrolling immediately would be limited by the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Returning skips the break, so the base class already ran at the top and
                    // nothing else follows.
                    return;
                }
                break;

            // Starts fetching metadata for pendingItem. A live stream queries its status only when
            // its path differs from lastHtml; otherwise it goes straight to the dialog with an
            // empty result. Other items read tags from a packaged asset or from the remote path.
            // Every outcome removes the progress dialog, either by showing the info or by an error
            // toast.
            case DIALOG_ID_METADATA:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.path)) {
                            pendingItem = item;
                            StreamStatusTask statusTask = new StreamStatusTask(
                                    new StreamStatusTask.Listener() {
                                        @Override
                                        public void onStatusLoaded(LoadResult result) {
                                            showTrackInfo(item, result);
                                        }

                                        @Override
                                        public void onError(String text, int code) {
                                            // On error codes -3 or -1 the path is remembered in
                                            // lastHtml, so the next request for the same stream
                                            // skips the query and shows the item with an empty
                                            // result.
                                            if (code == -3 || code == -1) lastHtml = item.path;
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                            currentTask = statusTask;
                            statusTask.execute(new String[] {item.path});
                            return;
                        }
                        showTrackInfo(item, LoadResult.empty());
                        return;
                    }
                    pendingItem = item;
                    // The UI work is posted through handler, which was created with the activity
                    // and so runs on its main thread.
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(
                                final String title,
                                final String artist,
                                final String album,
                                final String year) {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_ID_METADATA);
                                        // A fetched title wins; an empty one falls back to the
                                        // playlist title. The stream status field is cleared and
                                        // the description comes from the item, since tags carry
                                        // none.
                                        trackTitle = (title != null && title.length() > 0)
                                                ? title
                                                : item.title;
                                        trackArtist = artist;
                                        trackAlbum = album;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Packaged assets are opened through AssetManager. With folder "tracks" and
                    // path "a.mp3" the asset path is "tracks/a.mp3"; an empty or null folder uses
                    // the path alone. openFd throws IOException when the asset cannot be opened,
                    // for example when it is missing.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        currentTask = assetTask;
                        try {
                            final String path = item.path;
                            String folder = Audio270387.this.playlist.folder;
                            String assetPath = (folder != null && !"".equals(folder))
                                    ? folder + "/" + path
                                    : path;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            Audio270387.this.pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_ID_METADATA);
                                                Toast.makeText(Audio270387.this, R.string.error_getting_track_status, Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }
                            return;
                        }
                    }
                    // Everything else is read from its path by RemoteMetadataTask.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                    currentTask = remoteTask;
                    remoteTask.execute(new String[] {item.path});
                    return;
                }
                // No pending item means nothing to fetch, so the progress dialog is removed and an
                // error toast is shown.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_ID_METADATA);
                                    Toast.makeText(Audio270387.this, R.string.error_getting_track_status, Toast.LENGTH_LONG).show();
                                }
                            });
                }
                return;
        }
    }

    /**
     * False for a null URL or for the same path as lastHtml; any other path counts as new.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * The item whose metadata is being fetched; saved in the instance state and cleared when the
     * fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * volatile because it is written from the stream status callback and read when the next dialog
     * is prepared.
     */
    volatile String lastHtml;

    /**
     * Clears the fetch state immediately, then posts the dialog switch so it runs on the handler's
     * thread: the progress dialog is removed, the fields are filled from the stream result and the
     * info dialog is shown from the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable showDialogIfAppropriate = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_ID_METADATA);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    // The result of this check is not used; lastHtml is set only when the query fails.
                    isNewHtml(item.path);
                }
            };
            handler.post(showDialogIfAppropriate);
        }
    }

    // Fills the track info fields from the stream status of a live item.
    private void setStreamTrackInfo(AudioItem item, LoadResult result) {
        String status;
        // With a usable result the title gets the current song two line separators below it, for
        // example item "Radio" and song "News" give "Radio", a blank line, then "News". The status
        // text lists online or offline (status != 0 means online), current and unique listeners,
        // peak, maximum and bitrate, one per line.
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = (result.getCurrentSong().length() > 0)
                    ? item.title + separator + separator + result.getCurrentSong()
                    : item.title;
            status = new StringBuilder()
                    .append(getString((result.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackTitle = item.title;
            status = "";
        }
        trackShoutcast = status;
        // Cleared so the artist, album and year sections are hidden for streams.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Negative indices are ignored; any other index is passed to playTrack.
     */
    @Override
    public void onPlaylistItemClick(int playlistIndex) {
        if (playlistIndex < 0) {
            return;
        }
        playTrack(playlistIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each option stores the action as its group id and the playlist index as its item id, which
     * is how onContextItemSelected decodes it. The ringtone option also needs telephony, and
     * options are added only when their enabled flag is set.
     */
    @Override
    public void onCreatePlaylistItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        MENU_ID_GROUP_SHOW_INFO,
                        playlistIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        MENU_ID_GROUP_RINGTONES,
                        playlistIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        MENU_ID_GROUP_NOTIFICATION_SOUNDS,
                        playlistIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        MENU_ID_GROUP_ALARM_SOUNDS,
                        playlistIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        MENU_ID_GROUP_SHARE,
                        playlistIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids alone pick the action in onContextItemSelected, so each value must stay distinct.
     */
    private static final int MENU_ID_GROUP_RINGTONES = 1;
    private static final int MENU_ID_GROUP_NOTIFICATION_SOUNDS = 2;
    private static final int MENU_ID_GROUP_ALARM_SOUNDS = 3;
    private static final int MENU_ID_GROUP_SHARE = 4;
    private static final int MENU_ID_GROUP_SHOW_INFO = 6;
    private static final int MENU_ID_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_GROUP_DOWNLOAD = 12;
    private static final int MENU_ID_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_GROUP_PLAY = 14;
    private static final int MENU_ID_GROUP_PLAY_FROM_HERE = 15;
    private static final int MENU_ID_GROUP_PAUSE = 16;
    private static final int MENU_ID_GROUP_STOP = 17;
    private static final int MENU_ID_GROUP_RESET_POSITION = 18;
    private static final int MENU_ID_GROUP_DELETE = 19;
    /**
     * Ids for the managed dialogs of onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_METADATA = 3;
    /**
     * Used as runtime permission request codes; they must stay distinct from each other and from
     * 50, the code used for the write-settings screen.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_RINGTONE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_RINGTONE_ALARM = 3;

    /**
     * The item id carries the playlist index and the group id the action; an item id of -1 carries
     * no index and goes straight to the base class. Every recognised group reports handled, even
     * when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int groupId = item.getGroupId();
        int playlistIndex = item.getItemId();
        Intent intent;

        if (playlistIndex != -1) {
            switch (groupId) {
                // Starts the metadata flow: the item becomes pendingItem and the progress dialog's
                // onPrepareDialog launches the fetch.
                case MENU_ID_GROUP_SHOW_INFO:
                    if (playlist != null) {
                        AudioItem itemPlaylist = playlist.getItem(playlistIndex);
                        if (itemPlaylist != null) {
                            itemPlaylist.type.isLiveStream();
                            pendingItem = itemPlaylist;
                            showDialog(DIALOG_ID_METADATA);
                        }
                    }
                    handled = true;
                    break;

                // Writing a ringtone needs write-settings access first and storage permission
                // second; without the first, the settings request runs and its result resumes the
                // chain.
                case MENU_ID_GROUP_RINGTONES:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    REQUEST_CODE_SET_RINGTONE_RINGTONE,
                                    playlistIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_SET_RINGTONE_RINGTONE,
                                    playlistIndex);
                        }
                    }
                    handled = true;
                    break;

                case MENU_ID_GROUP_NOTIFICATION_SOUNDS:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    REQUEST_CODE_SET_RINGTONE_NOTIFICATION,
                                    playlistIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_SET_RINGTONE_NOTIFICATION,
                                    playlistIndex);
                        }
                    }
                    handled = true;
                    break;

                case MENU_ID_GROUP_ALARM_SOUNDS:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    REQUEST_CODE_SET_RINGTONE_ALARM,
                                    playlistIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_SET_RINGTONE_ALARM,
                                    playlistIndex);
                        }
                    }
                    handled = true;
                    break;

                // Shares the row's label, or a generic "listening to" line with the app name when
                // the label is empty.
                case MENU_ID_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem itemPlaylist = playlist.getItem(playlistIndex);
                            if (itemPlaylist != null) {
                                String label = buildTrackLabel(itemPlaylist);
                                String shareText = (label.length() == 0)
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appId))
                                        : label;
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;

                // Downloads a track and plays it when done. The play intent is wrapped in a
                // PendingIntent with a fresh request code from IdGenerator, because PendingIntents
                // that differ only in extras are treated as the same. A nested PendingIntent lets
                // the service reload the playlist file. The cache service receives the intent
                // directly when bound; otherwise it is started with the download action.
                case MENU_ID_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem itemPlaylist = this.playlist.getItem(playlistIndex);
                        if (itemPlaylist != null
                                && itemPlaylist.isDownloadable()
                                && !itemPlaylist.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist itemPlaylistCurrent = this.playlist;
                            String itemPlaylistTitle = itemPlaylist.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev519044.app753594.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra(
                                    EXTRA_TRACK_INDEX,
                                    playlistIndex);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (itemPlaylistCurrent != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev519044.app753594.extra.PLAYLIST_ID",
                                        itemPlaylistCurrent.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev519044.app753594.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio270387_PlaylistManager.getActionPrefix());
                            if (itemPlaylistTitle != null
                                    && !itemPlaylistTitle.isEmpty()) {
                                playIntent.putExtra(
                                        "com.mivorio.dev519044.app753594.extra.TITLE",
                                        itemPlaylistTitle);
                            }
                            Intent playlistLoad = Audio270387_PlaylistManager.createLoadIntent(
                                    this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra(
                                    "com.mivorio.dev519044.app753594.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.nextId(),
                                            playlistLoad,
                                            0));
                            PendingIntent pending = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent, 0);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                            itemPlaylist.path,
                                            false,
                                            true,
                                            pending);
                                } else {
                                    intent = new Intent(
                                            MAC_DOWNLOAD,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            EXTRA_FROM_URI,
                                            itemPlaylist.path);
                                    intent.putExtra(
                                            EXTRA_AUTOPLAY,
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev519044.app753594.extra.AUTOPLAY_INTENT",
                                            pending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Plain download without autoplay, again only for downloadable items that are not
                // live streams.
                case MENU_ID_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem itemPlaylist = this.playlist.getItem(playlistIndex);
                        if (itemPlaylist != null) {
                            if (itemPlaylist.isDownloadable() && !itemPlaylist.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            itemPlaylist.path);
                                } else {
                                    intent = new Intent(
                                            MAC_DOWNLOAD,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            EXTRA_FROM_URI,
                                            itemPlaylist.path);
                                    intent.putExtra(
                                            EXTRA_AUTOPLAY,
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case MENU_ID_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null
                            && audioCacheService != null) {
                        AudioItem itemPlaylist = this.playlist.getItem(playlistIndex);
                        if (itemPlaylist != null) {
                            audioCacheService.cancelDownload(
                                    itemPlaylist.path);
                        }
                    }
                    handled = true;
                    break;

                // Both play options start the chosen index through playTrack.
                case MENU_ID_GROUP_PLAY:
                case MENU_ID_GROUP_PLAY_FROM_HERE:
                    playTrack(playlistIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing, so acting on another row does nothing.
                case MENU_ID_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case MENU_ID_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                // For the playing track the service seeks to 0 and the stored progress resets; for
                // any other row only the stored progress resets, which needs the cache service.
                // Rows are repainted only when something changed.
                case MENU_ID_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemKey(playlistIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemKey(playlistIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file through the bound service, or through a delete intent
                // when it is not bound.
                case MENU_ID_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem itemPlaylist = this.playlist.getItem(playlistIndex);
                        if (itemPlaylist != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(
                                        itemPlaylist.path);
                            } else {
                                intent = new Intent(
                                        MAC_DELETE,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        EXTRA_FROM_URI,
                                        itemPlaylist.path);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return (!handled)
                ? super.onContextItemSelected(item)
                : true;
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter supplies an item at that position,
     * so nothing plays before the adapter exists. The playlist is handed to the service before the
     * play intent. If the service is not bound yet, the same intent is used to bind so the UI
     * hooks up when the connection arrives; otherwise the panel refreshes at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter rawAdapter = recycler.getAdapter();
        PlaylistAdapter adapter = ((rawAdapter != null)
                ? (PlaylistAdapter) rawAdapter
                : null);
        AudioItem item = (adapter != null)
                ? adapter.getItem(position)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent play = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                play.putExtra(EXTRA_TRACK_INDEX, position);
                startService(play);
                // Forces the next setTrackTitle to look the title view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    bindPending = true;
                    bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Lazily looked-up views; onStop clears trackTitleView so a new layout is picked up.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Mirror of the title text; saved in the instance state and compared with the no_track string.
     */
    private String statusText;

    /**
     * Actions sent to AudioCacheService when it is not bound; the delete and download context
     * actions use them.
     */
    private static final String MAC_DELETE
            = "com.mivorio.dev519044.app753594.AudioCache.action.DELETE";

    private static final String MAC_DOWNLOAD
            = "com.mivorio.dev519044.app753594.AudioCache.action.DOWNLOAD";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev519044.app753594.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev519044.app753594.extra.AUTOPLAY";

    /**
     * Decides between asking the manager for a stored or expanded playlist and building the
     * playlist directly from resources; saved in the instance state and checked in onStop and
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Cancels any running metadata fetch and drops the service reference; the unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast. The share action prefers the
     * service's now-playing text (unless it reads no_track) plus the path of a URL item, then the
     * label of the playlist's current item, then a line with the app name. The repeat items apply
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListIndex();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleShareText = audioService.getNowPlayingText();
                    if (titleShareText != null && titleShareText.length() > 0) {
                        String titleText = getString(R.string.no_track);
                        if (!titleShareText.equals(titleText)) {
                            shareText = getString(R.string.listening_to, titleShareText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true;
                }
                break;
        }
        // Equivalent to handled || super.onOptionsItemSelected(item).
        return handled
                ? true
                : (super.onOptionsItemSelected(item))
                        ? true
                        : false;
    }

    /**
     * Rebuilds the playlist from resources through the manager service. An empty skeleton carrying
     * the name, source, stored modes and id is set as the manager's current playlist, and the
     * intent passes the resource ids of the four parallel track arrays with the file name. The
     * manager is asked to save after expanding, and the result arrives as an EXPANDED or ERROR
     * broadcast, which stops the animation started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio270387_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio270387/playlist_753594_519044_270387";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the id, the same value onCreate gives a directly built playlist, so
        // both routes produce playlists with the same id.
        builder.id = getClass().getName();
        Playlist managerPlaylist = builder.build();
        Audio270387_PlaylistManager.setCurrentPlaylist(managerPlaylist);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270387_track_files);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270387_track_titles);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270387_track_descriptions);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270387_track_types);
        intent.putExtra(EXTRA_PL_MGR_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev519044.app753594.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Order matters: the broadcast manager comes first because onStart registers through it, and
     * the controls stub is inflated before any view lookups. Saved state is restored before the
     * launch intent is read, and the playlist route is chosen last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio270387_activity_title);

        // The player controls live in a ViewStub and are inflated here; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that content changes do not resize the view itself,
        // sparing it a full layout pass.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolves the app-name resource id once; later calls keep the first value.
        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A metadata fetch that was in progress also counts as showing info, which makes the
            // playlist load below use a max age of 0.
            showingInfo = showingInfo || (pendingItem != null);
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_ACTIVITY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(
                    KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once the playlist and the service are both ready; -1 when
            // the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // Starts a playlist request only when the manager is not already loading. An expandable
        // playlist is loaded from the stored file; otherwise the playlist is built from the four
        // resource arrays and shown immediately.
        if (!Audio270387_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio270387_track_types,
                    R.array.Audio270387_track_files);
            if (playlistExpandable) {
                needRefresh = true;     // Need menu or button to expand.
                long maxAgeMs = (showingInfo)
                        ? 0
                        : DEFAULT_MAX_AGE_MS;
                requestPlaylistLoad(maxAgeMs);
            } else {
                Playlist.PlaylistBuilder baseBuilder = new Playlist.PlaylistBuilder(this);
                baseBuilder.name = "Audio270387/playlist_753594_519044_270387";
                Playlist.PlaylistBuilder builder = baseBuilder.addTracks(
                        this,
                        R.array.Audio270387_track_files,
                        R.array.Audio270387_track_titles,
                        R.array.Audio270387_track_descriptions,
                        R.array.Audio270387_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example after a rotation, so no new request is sent.
            // The flags are recomputed only without saved state, and an expansion in progress gets
            // its animation back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio270387_track_types,
                        R.array.Audio270387_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio270387_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, ad);

        // The default display's rotation is captured once in onCreate.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the tint colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    private int displayRotation = -1;

    /**
     * If the menu item does not exist yet, refreshPending records the request and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshPending = (refreshItem == null);
    }

    /**
     * Always clears refreshPending, so a stopped animation is not restarted when the menu is
     * created.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Created with the activity, so its Runnables run on the main thread; the metadata callbacks
     * post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A swatch color of -1 means none, so the toolbar and control colors stay as they are; the
     * text color is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    // A text color of -1 means: take it from the toolbar theme.
    private void applyToolbarTheme(int textColor) {
        // With -1 the active tint comes from the toolbar theme's text color; if the theme
        // attribute is missing, the previous activeTint is kept.
        if (textColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, styleId));
                activeTint = textColor;
            }
        } else {
            activeTint = textColor;
        }
        // The inactive tint defaults to the active one and becomes the theme's secondary text
        // color when a toolbar theme is present.
        inactiveTint = activeTint;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainStyle(this, styleId),
                    activeTint);
        }
        // Transport controls and time labels use the active tint. Shuffle and repeat start
        // inactive; updateShuffleIndicator and updateRepeatIndicator switch whichever mode is on
        // to activeTint.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeTint);
        }
    }

    // Used to save the toolbar color when we have controls
    private int toolbarColor;
    /**
     * ARGB literal: white with alpha 0xdf (223 of 255); both tints keep it until applyToolbarTheme
     * replaces them.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Feature switches: each one gates both adding its context-menu option and handling it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
}
