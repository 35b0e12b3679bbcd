/*
 * Drives the Audio270392 activity through AppHost in Robolectric. It checks the same open,
 * playback, mode, share, track info, ringtone and recreation behaviour as the other audio screens,
 * but against a four-track list built from the screen's own arrays. Setup serves no playlist; the
 * two track info tests each serve the stream status page themselves, one with a valid body and one
 * with a 404. The build test reopens the screen and scans the host's recorded actions to show that
 * no playlist manager took part.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * The Audio270392 screen, which builds its playlist straight from its track arrays, driven as a
 * user drives it, with AppHost playing Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270392Test {

    /**
     * Four rows, all built in; no fetched playlist adds entries.
     */
    static final List<String> TITLES = Arrays.asList("Bell", "Chirp", "Noon", "Radio Live");

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        // Clears the asset tag mapping that the recreation test installs through
        // Audio270387Test.assetTags.
        DataSource.reset();
    }

    @Test
    public void opensWithTitleTrackListAndControls() throws Exception {
        AppHost.assertOpened(host.open(Audio270392.class), "Audio 270392", TITLES, "A plucked bell");
    }

    @Test
    public void playsPausesSkipsAndSeeksFromTheControls() throws Exception {
        Audio270392 a = host.open(Audio270392.class);
        // Starts from row 0, Bell, and expects the skip to land on Chirp, the next row.
        host.playPauseSkipAndSeek(a, 0, "Bell", "Chirp");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedOnReopen() throws Exception {
        host.shuffleRepeatAndReopen(host.open(Audio270392.class));
        // The helper leaves shuffle on, and the audio state must still report it after the reopen.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    }

    @Test
    public void buildsItsPlaylistFromItsArraysWithoutItsManager() throws Exception {
        host.open(Audio270392.class);
        // The second start must still list exactly the four array tracks, and its options menu has
        // no refresh item.
        Audio270392 a = host.reopen();
        assertEquals(TITLES, AppHost.rowTitles(a));
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
        // String.valueOf turns a null entry into the text null, so the contains check never
        // throws.
        for (String action : host.actions) {
            assertFalse(action, String.valueOf(action).contains("PlaylistManager"));
        }
    }

    @Test
    public void goesToTheCurrentTrackAndSharesFromTheMenuAndARow() throws Exception {
        Audio270392 a = host.open(Audio270392.class);
        host.menu(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        AppHost.row(a, 1).performClick();
        host.run();
        host.menu(a, R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 1, Chirp, is shared with only the now-playing text and no path.
        assertEquals("Listening to " + host.audio.getNowPlayingText(), share.getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(a, 2, R.string.audio_context_menu_share);
        // Row 2, Noon, is shared with its title followed by its playlist path.
        assertEquals("Listening to Noon " + host.audio.getPlaylist().getItem(2).path,
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTheStatusOfALiveStream() throws Exception {
        // This body shows 5 as the listeners and 4 as the unique ones, and Noon News is joined to
        // the row's title.
        host.server.serve("/7.html", 200, "text/html", "<html><body>5,1,9,100,4,96,Noon News</body></html>");
        Audio270392 a = host.open(Audio270392.class);
        host.contextMenu(a, 3, R.string.audio_context_menu_track_info);
        assertEquals("Radio Live\n\nNoon News", AppHost.trackInfo(R.id.title_text));
        assertTrue(AppHost.trackInfo(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsPlainTrackInfo() throws Exception {
        // A 404 status page leaves just the track title and hides the stream status view.
        host.server.serve("/7.html", 404, "text/plain", "gone");
        Audio270392 a = host.open(Audio270392.class);
        host.contextMenu(a, 3, R.string.audio_context_menu_track_info);
        assertEquals("Radio Live", AppHost.trackInfo(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughWriteSettingsAndStoragePermission() throws Exception {
        Audio270392 a = host.open(Audio270392.class);
        host.setRingtone(a, 0);

        host.contextMenu(a, 1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        // Row 0 may take the alarm sound even though it is already the ringtone.
        host.contextMenu(a, 0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void recreationKeepsTheNowPlayingTitleAndTheTrackInfoWithTheAssetsTags() throws Exception {
        // Reuses the asset tags from Audio270387Test; this class's teardown resets DataSource
        // afterwards.
        Audio270387Test.assetTags();
        Audio270392 a = host.open(Audio270392.class);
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
        assertEquals("Bell", AppHost.trackInfo(R.id.title_text));
        assertEquals("Test Tones", AppHost.trackInfo(R.id.album_text));
    }
}
