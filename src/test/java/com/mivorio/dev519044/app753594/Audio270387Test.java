package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio270387 screen driven as a user drives it, with AppHost playing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio270387Test {

    static final String EVENING = "#EXTM3U\n#EXTINF:95,Evening One\nhttp://audio.example.com/files/evening1.ogg\n"
            + "#EXTINF:-1,Evening Radio\nhttp://radio.example.com:8000/evening\n";
    static final List<String> TITLES = Arrays.asList(
            "Bell", "Hum", "Chirp", "Morning", "Radio Live", "Evening One", "Evening Radio");

    private AppHost host;
    private ActivityController<Audio270387> controller;
    private boolean served;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.server.serve("/7.html", 200, "text/html", "<html><body>3,1,9,100,2,128,Evening News</body></html>");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
        DataSource.reset();
    }

    /** Starts the screen; its remote playlist is served as EVENING unless the test served it. */
    private Audio270387 start() {
        if (!served) {
            host.server.serve("/playlists/evening.m3u", 200, "audio/x-mpegurl", EVENING);
            served = true;
        }
        controller = Robolectric.buildActivity(Audio270387.class).setup();
        return controller.get();
    }

    /** Starts the screen and lets the services it starts finish. */
    private Audio270387 open() throws Exception {
        start();
        host.run();
        return controller.get();
    }

    private Audio270387 reopen() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        return open();
    }

    private static List<String> rowTitles(Audio270387 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        }
        return titles;
    }

    /** The row at position, scrolled into view. */
    private static View row(Audio270387 a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Audio270387 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(Audio270387 a, int id) throws Exception {
        a.findViewById(id).performClick();
        host.run();
    }

    private void menu(Audio270387 a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(Audio270387 a, int position, int titleRes) throws Exception {
        assertTrue(row(a, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = a.getString(titleRes);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    /** The track-info dialog's field, once the lookup's background work has shown the dialog. */
    private static String trackInfo(int id) throws InterruptedException {
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Presses a button of the latest dialog. */
    private static void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tags the asset clips carry, for the shadow retriever (one asset is read at a time). */
    static void assetTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Sounds");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    @Test
    public void opensWithTitleTrackListAndControls() throws Exception {
        Audio270387 a = open();
        assertEquals("Audio 270387", a.getSupportActionBar().getTitle());
        assertEquals(TITLES, rowTitles(a));
        assertEquals("A plucked bell", ((TextView) row(a, 0).findViewById(R.id.description)).getText());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void playsPausesSkipsAndSeeksFromTheControls() throws Exception {
        Audio270387 a = open();
        row(a, 1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Hum", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(host.audio.getNowPlayingText(), text(a, R.id.track_title));
        assertTrue(text(a, R.id.track_title).contains("Hum"));
        assertEquals("0:02", text(a, R.id.time_total));

        click(a, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.play_state).getVisibility());
        click(a, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());

        click(a, R.id.next);
        assertEquals("Chirp", host.audio.getCurrentItem().title);
        click(a, R.id.prev);
        assertEquals("Hum", host.audio.getCurrentItem().title);

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, host.audio.getPosition());
        assertEquals("0:01", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedOnReopen() throws Exception {
        Audio270387 a = open();
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        Menu options = shadowOf(reopen()).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void expandsAndSavesThePlaylistUnderTheSpinnerThenLoadsTheSavedFile() throws Exception {
        String expand = "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.action.EXPAND";
        Audio270387 a = start();
        host.step();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, rowTitles(a));
        assertTrue(a.getFileStreamPath("Audio270387_playlist.json").exists());

        host.actions.clear();
        a = reopen();
        assertEquals(TITLES, rowTitles(a));
        assertFalse(host.actions.contains(expand));
        menu(a, R.id.refresh);
        assertTrue(host.actions.contains(expand));
        assertEquals(TITLES, rowTitles(a));
    }

    @Test
    public void aPlaylistThatCannotBeFetchedEndsTheSpinner() throws Exception {
        host.server.serve("/playlists/evening.m3u", 404, "text/plain", "gone");
        served = true;
        Audio270387 a = start();
        host.step();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(0, rowTitles(a).size());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesFromTheMenuAndARow() throws Exception {
        Audio270387 a = open();
        menu(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));

        row(a, 3).performClick();
        host.run();
        menu(a, R.id.share);
        assertEquals("Listening to " + host.audio.getNowPlayingText() + " http://audio.example.com/files/morning.ogg",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(a, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTheStatusOfALiveStream() throws Exception {
        Audio270387 a = open();
        contextMenu(a, 4, R.string.audio_context_menu_track_info);
        assertEquals("Radio Live\n\nEvening News", trackInfo(R.id.title_text));
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 3 (2 unique)"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughWriteSettingsAndStoragePermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio270387 a = open();
        contextMenu(a, 0, R.string.audio_context_menu_ringtone);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        contextMenu(a, 1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(a, 2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void recreationKeepsTheNowPlayingTitleAndTheTrackInfoDialogWithTheAssetsTags() throws Exception {
        assetTags();
        Audio270387 a = open();
        row(a, 1).performClick();
        host.run();
        String title = text(a, R.id.track_title);
        contextMenu(a, 0, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio Sounds", trackInfo(R.id.artist_text));
        assertEquals("Test Tones", trackInfo(R.id.album_text));
        assertEquals("2026", trackInfo(R.id.year_text));

        controller.recreate();
        host.run();
        a = controller.get();
        assertEquals(title, text(a, R.id.track_title));
        assertEquals("Bell", trackInfo(R.id.title_text));
        assertEquals("Mivorio Sounds", trackInfo(R.id.artist_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }
}
