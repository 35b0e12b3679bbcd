/*
 * Drives the Audio270387 activity through AppHost in Robolectric. Each test opens the screen, acts
 * through clicks, option menus and context menus, and then checks toasts, started intents, row
 * views and the audio state that AppHost exposes. Before each test, the host's server is given the
 * evening playlist and a stream status page. The list therefore expands to the five built-in
 * tracks plus the two evening entries. Tests that read tags first install metadata for the shadow
 * retriever, and teardown closes the host and resets DataSource so those mappings do not carry
 * into the next test.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** The Audio270387 screen driven as a user drives it, with AppHost playing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio270387Test {

    /**
     * An extended M3U with one file of 95 seconds and one entry of length -1, the M3U marker for a
     * stream of unknown length; both titles close the expected list.
     */
    static final String EVENING = "#EXTM3U\n#EXTINF:95,Evening One\nhttp://audio.example.com/files/evening1.ogg\n"
            + "#EXTINF:-1,Evening Radio\nhttp://radio.example.com:8000/evening\n";
    /**
     * Row order the screen must show: five built-in tracks, then the two entries read from
     * EVENING, seven rows in all.
     */
    static final List<String> TITLES = Arrays.asList(
            "Bell", "Hum", "Chirp", "Morning", "Radio Live", "Evening One", "Evening Radio");

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.server.serve("/playlists/evening.m3u", 200, "audio/x-mpegurl", EVENING);
        // Status page for the live stream row; the track info test shows the first field as 3
        // listeners, the fifth as 2 unique and the last as the stream's current title.
        host.server.serve("/7.html", 200, "text/html", "<html><body>3,1,9,100,2,128,Evening News</body></html>");
    }

    @After
    public void tearDown() {
        host.close();
        // Clears the descriptor transform and metadata keys that assetTags installs, so a later
        // test does not find them.
        DataSource.reset();
    }

    /** The tags the asset clips carry, for the shadow retriever (one asset is read at a time). */
    static void assetTags() {
        // Maps every file descriptor handed to the retriever to the single key asset, so whichever
        // asset is opened reports these four tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Sounds");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    @Test
    public void opensWithTitleTrackListAndControls() throws Exception {
        AppHost.assertOpened(host.open(Audio270387.class), "Audio 270387", TITLES, "A plucked bell");
    }

    @Test
    public void playsPausesSkipsAndSeeksFromTheControls() throws Exception {
        Audio270387 a = host.open(Audio270387.class);
        host.playPauseSkipAndSeek(a, 1, "Hum", "Chirp");
        host.click(a, R.id.pause);
        // Row 1, Hum, is the row the helper started; its play-state marker stays visible while
        // paused.
        assertEquals(View.VISIBLE, AppHost.row(a, 1).findViewById(R.id.play_state).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedOnReopen() throws Exception {
        Audio270387 a = host.open(Audio270387.class);
        host.click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        host.click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // The menu overrides the button choices, so the reopened screen must show the menu's
        // choices rather than the buttons'.
        host.menu(a, R.id.shuffle_mode_off);
        host.menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // Reopening checks that the modes outlive the activity: both menu items must come back
        // checked.
        a = host.reopen();
        Menu options = shadowOf(a).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void expandsAndSavesThePlaylistUnderTheSpinnerThenLoadsTheSavedFile() throws Exception {
        host.expandsSavesAndReloads(Audio270387.class, TITLES);
    }

    @Test
    public void aPlaylistThatCannotBeFetchedEndsTheSpinner() throws Exception {
        // Replacing the playlist with a 404 before start makes the fetch fail; the spinner must
        // still end and leave no rows.
        host.server.serve("/playlists/evening.m3u", 404, "text/plain", "gone");
        Audio270387 a = host.startUnderTheSpinner(Audio270387.class);
        assertEquals(0, AppHost.rowTitles(a).size());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesFromTheMenuAndARow() throws Exception {
        Audio270387 a = host.open(Audio270387.class);
        host.menu(a, R.id.goto_current_track);
        // Before any track plays, goto_current_track only toasts, and share falls back to the
        // app's own text.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        host.menu(a, R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 3 is Morning, a remote file, so the share text appends its URL after the now-playing
        // text.
        AppHost.row(a, 3).performClick();
        host.run();
        host.menu(a, R.id.share);
        assertEquals("Listening to " + host.audio.getNowPlayingText() + " http://audio.example.com/files/morning.ogg",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Row 0's share text is just the title Bell, with nothing after it.
        host.contextMenu(a, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTheStatusOfALiveStream() throws Exception {
        Audio270387 a = host.open(Audio270387.class);
        host.contextMenu(a, 4, R.string.audio_context_menu_track_info);
        // The title view joins the track title and the stream's current title with a blank line
        // between them.
        assertEquals("Radio Live\n\nEvening News", AppHost.trackInfo(R.id.title_text));
        assertTrue(AppHost.trackInfo(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 3 (2 unique)"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughWriteSettingsAndStoragePermission() throws Exception {
        Audio270387 a = host.open(Audio270387.class);
        // Row 0 becomes the ringtone through the host's permission flow; rows 1 and 2 then become
        // the notification and alarm sounds, and each default must be set.
        host.setRingtone(a, 0);
        host.contextMenu(a, 1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        host.contextMenu(a, 2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void recreationKeepsTheNowPlayingTitleAndTheTrackInfoDialogWithTheAssetsTags() throws Exception {
        // Installed before any asset is read, so row 0's info dialog finds the tags.
        assetTags();
        Audio270387 a = host.open(Audio270387.class);
        // Row 1 starts playing; its title and the visible pause button must survive recreation.
        AppHost.row(a, 1).performClick();
        host.run();
        String title = AppHost.text(a, R.id.track_title);
        host.contextMenu(a, 0, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio Sounds", AppHost.trackInfo(R.id.artist_text));

        a = host.recreate();
        assertEquals(title, AppHost.text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // Android shows a managed dialog again after recreation; Robolectric's ShadowActivity does not.
        a.showDialog(2);
        // All four fields come from the shared asset key.
        assertEquals(Arrays.asList("Bell", "Mivorio Sounds", "Test Tones", "2026"), Arrays.asList(
                AppHost.trackInfo(R.id.title_text), AppHost.trackInfo(R.id.artist_text),
                AppHost.trackInfo(R.id.album_text), AppHost.trackInfo(R.id.year_text)));
    }

}
