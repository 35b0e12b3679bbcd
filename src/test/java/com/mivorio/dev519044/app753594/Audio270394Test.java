/*
 * Drives the Audio270394 activity through AppHost in Robolectric; its list comes from one remote
 * M3U, NIGHT, which the screen fetches and expands into three rows. Setup serves that playlist and
 * one of its files. Relative entries resolve against the playlist's own URL, which the share test
 * checks for one.ogg. Beyond the shared open, playback, mode, share, ringtone and recreation
 * checks, it covers starting from a notification intent that names a track. It also covers track
 * info read from tags keyed by a row's remote path through the tags helper, which needs the screen
 * open so the row exists.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The Audio270394 screen, whose one track is a remote playlist it expands, driven as a user drives
 * it, with AppHost playing Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270394Test {

    /**
     * Entries are relative: two files, then a stream of length -1, the M3U marker for unknown
     * length; /night starts from the server root.
     */
    static final String NIGHT = "#EXTM3U\n#EXTINF:60,Night One\none.ogg\n#EXTINF:90,Night Two\ntwo.ogg\n"
            + "#EXTINF:-1,Night Radio\n/night\n";
    static final List<String> TITLES = Arrays.asList("Night One", "Night Two", "Night Radio");

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Only one.ogg gets a body, starting with the Ogg page marker.
        host.server.serve("/playlists/one.ogg", 200, "audio/ogg", "OggS one");
        host.server.serve("/playlists/night.m3u", 200, "audio/x-mpegurl", NIGHT);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithTitleTrackListAndControls() throws Exception {
        AppHost.assertOpened(host.open(Audio270394.class), "Audio 270394", TITLES, "The night playlist");
    }

    @Test
    public void opensFromTheNotificationAndPlaysTheAskedTrackOnceTheListIsReady() throws Exception {
        // AutoPlayTrack names row 1; the track can only start once the fetched list is ready,
        // which host.run lets finish.
        Audio270394 a = host.start(Audio270394.class,
                new Intent().putExtra("AutoPlayTrack", 1).putExtra("fromNotification", true));
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Night Two", AppHost.text(a, R.id.track_title));
    }

    @Test
    public void playsPausesSkipsAndSeeksFromTheControls() throws Exception {
        Audio270394 a = host.open(Audio270394.class);
        host.playPauseSkipAndSeek(a, 0, "Night One", "Night Two");
        assertEquals("Night One", AppHost.text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedOnReopen() throws Exception {
        host.shuffleRepeatAndReopen(host.open(Audio270394.class));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    }

    @Test
    public void expandsAndSavesThePlaylistUnderTheSpinnerThenLoadsTheSavedFile() throws Exception {
        host.expandsSavesAndReloads(Audio270394.class, TITLES);
    }

    @Test
    public void aPlaylistThatCannotBeFetchedEndsTheSpinner() throws Exception {
        // With the playlist gone there is nothing to expand, so no rows appear once the spinner
        // ends.
        host.server.serve("/playlists/night.m3u", 404, "text/plain", "gone");
        Audio270394 a = host.startUnderTheSpinner(Audio270394.class);
        assertEquals(0, AppHost.rowTitles(a).size());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesFromTheMenuAndARow() throws Exception {
        Audio270394 a = host.open(Audio270394.class);
        host.menu(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        AppHost.row(a, 1).performClick();
        host.run();
        host.menu(a, R.id.share);
        // Row 1 is playing, so share adds the current item's path after its title.
        assertEquals("Listening to Night Two " + host.audio.getCurrentItem().path,
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(a, 0, R.string.audio_context_menu_share);
        // The server's address varies, so only the shape is matched; it shows one.ogg resolved
        // under /playlists/, where the playlist lives.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .matches("Listening to Night One http://\\S+/playlists/one.ogg"));
    }

    @Test
    public void contextMenuShowsTheTagsOfARemoteTrack() throws Exception {
        Audio270394 a = host.open(Audio270394.class);
        // The tags are keyed by row 0's resolved path, so they apply to that file alone.
        tags(a, 0);
        host.contextMenu(a, 0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Midnight", "Night Owls", "After Dark", "2026"), Arrays.asList(
                AppHost.trackInfo(R.id.title_text), AppHost.trackInfo(R.id.artist_text),
                AppHost.trackInfo(R.id.album_text), AppHost.trackInfo(R.id.year_text)));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsPlainTrackInfo() throws Exception {
        Audio270394 a = host.open(Audio270394.class);
        // Setup serves no status page, so row 2's info shows only its title and hides the stream
        // status view.
        host.contextMenu(a, 2, R.string.audio_context_menu_track_info);
        assertEquals("Night Radio", AppHost.trackInfo(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughWriteSettingsAndStoragePermission() throws Exception {
        Audio270394 a = host.open(Audio270394.class);
        host.setRingtone(a, 0);

        host.contextMenu(a, 0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        host.contextMenu(a, 0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void recreationKeepsTheNowPlayingTitleAndTheTrackInfoDialogWithTheTags() throws Exception {
        Audio270394 a = host.open(Audio270394.class);
        // Row 0 carries the tags while row 1 plays, so the dialog shows row 0's tags and the title
        // bar shows Night Two.
        tags(a, 0);
        AppHost.row(a, 1).performClick();
        host.run();
        host.contextMenu(a, 0, R.string.audio_context_menu_track_info);
        assertEquals("Night Owls", AppHost.trackInfo(R.id.artist_text));

        a = host.recreate();
        assertEquals("Night Two", AppHost.text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // Android shows a managed dialog again after recreation; Robolectric's ShadowActivity does not.
        a.showDialog(2);
        // The tags stay tied to row 0's path, so the recreated dialog shows them again.
        assertEquals("Midnight", AppHost.trackInfo(R.id.title_text));
        assertEquals("Night Owls", AppHost.trackInfo(R.id.artist_text));
    }

    /** The tags the row's remote file carries, for the shadow retriever. */
    private static void tags(Audio270394 a, int position) {
        // The retriever is given the remote path itself, so metadata is keyed by the adapter's
        // path for that row; the list must already be loaded or getItem has no row to return.
        String path = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(position).path;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Midnight");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Owls");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "After Dark");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }
}
