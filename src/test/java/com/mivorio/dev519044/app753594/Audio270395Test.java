/*
 * Drives the Audio270395 screen through an AppHost built fresh for each test and closed after it.
 * Each test opens the screen, acts on rows, menus, context menus or a recreation, and then checks
 * the screen, the shown dialogs, the started activities or the audio service's state. Tests that
 * read tags call assetTags first, because the shadow retriever only answers for the key its
 * descriptor transform yields. The context-menu tests also serve a status page from the host's
 * local server before opening the screen.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * The Audio270395 screen, which builds its playlist straight from its arrays, driven as a user
 * drives it, with AppHost playing Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270395Test {

    /**
     * Row titles in list order; row 3 is the live stream whose status page the context-menu tests
     * serve, and rows 0 to 2 are clips.
     */
    static final List<String> TITLES = Arrays.asList("Drop", "Breeze", "Harbour", "Coast Radio");

    /**
     * Replaced in setUp, so no player, menu or server state carries from one test to the next.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        // Drops the descriptor transform and metadata that assetTags installs, which otherwise
        // stay in static state for the next test.
        DataSource.reset();
    }

    /** The tags of the asset clips, for the shadow retriever (one asset is read at a time). */
    private static void assetTags() {
        // Every descriptor and offset map to the one key "asset", so whichever clip is read
        // reports these three tags; tests cannot tell clips apart by their tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Sounds");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Water Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
    }

    @Test
    public void opensWithTitleTrackListAndControls() throws Exception {
        AppHost.assertOpened(host.open(Audio270395.class), "Audio 270395", TITLES, "A falling drop");
    }

    @Test
    public void playsPausesSkipsAndSeeksFromTheControls() throws Exception {
        Audio270395 a = host.open(Audio270395.class);
        // After the helper's play, pause, skip and seek steps on row 0, the shown title must be
        // the first track's again.
        host.playPauseSkipAndSeek(a, 0, "Drop", "Breeze");
        assertEquals("Drop", AppHost.text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedOnReopen() throws Exception {
        Audio270395 a = host.shuffleRepeatAndReopen(host.open(Audio270395.class));
        // A row click after reopening starts playback, and host.run lets that work reach the
        // service, so the mode checked below is the one the reopened screen handed over.
        AppHost.row(a, 0).performClick();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    }

    @Test
    public void buildsItsPlaylistFromItsArraysWithoutThePlaylistManager() throws Exception {
        Audio270395 a = host.open(Audio270395.class);
        assertEquals(TITLES, AppHost.rowTitles(a));
        // No refresh item, because the list comes from the screen's arrays and not from a playlist
        // manager.
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
        // START is the only action sent, so no load request went to a manager.
        assertEquals(Arrays.asList("com.mivorio.dev519044.app753594.audio.action.START"), host.actions);
        // The clips play from the screen's own asset folder.
        AppHost.row(a, 1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesFromTheMenuAndARow() throws Exception {
        Audio270395 a = host.open(Audio270395.class);
        // Nothing has played yet, so the menu item can only toast.
        host.menu(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        AppHost.row(a, 2).performClick();
        host.run();
        // The stream row shares its title followed by its address, while the clip in row 0 shares
        // the title alone.
        host.menu(a, R.id.share);
        assertEquals("Listening to Harbour http://audio.example.com/files/harbour.ogg",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(a, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Drop", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTheTagsOfAnAssetAndTheStatusOfALiveStream() throws Exception {
        assetTags();
        // The screen turns this status line into the title and the listener text asserted further
        // down.
        host.server.serve("/7.html", 200, "text/html", "<html><body>3,1,9,100,2,128,Coast News</body></html>");
        Audio270395 a = host.open(Audio270395.class);
        host.contextMenu(a, 0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Drop", "Mivorio Sounds", "Water Tones", "2025"), Arrays.asList(
                AppHost.trackInfo(R.id.title_text), AppHost.trackInfo(R.id.artist_text),
                AppHost.trackInfo(R.id.album_text), AppHost.trackInfo(R.id.year_text)));

        // Robolectric prepares a managed dialog only when it creates it: a new screen shows the next.
        a = host.reopen();
        host.contextMenu(a, 3, R.string.audio_context_menu_track_info);
        assertEquals("Coast Radio\n\nCoast News", AppHost.trackInfo(R.id.title_text));
        assertTrue(AppHost.trackInfo(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 3 (2 unique)"));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsPlainTrackInfo() throws Exception {
        // A 404 status page leaves the dialog with the plain title and the status view hidden.
        host.server.serve("/7.html", 404, "text/html", "gone");
        Audio270395 a = host.open(Audio270395.class);
        host.contextMenu(a, 3, R.string.audio_context_menu_track_info);
        assertEquals("Coast Radio", AppHost.trackInfo(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsRingtoneThroughWriteSettingsAndStoragePermission() throws Exception {
        Audio270395 a = host.open(Audio270395.class);
        // The helper makes its own assertions about the write-settings and storage permission
        // steps.
        host.setRingtone(a, 1);
    }

    @Test
    public void recreationKeepsTheNowPlayingTitleAndTheTrackInfoWithTheTags() throws Exception {
        assetTags();
        Audio270395 a = host.open(Audio270395.class);
        // Row 1 plays while the info dialog shows row 0, so the checks after recreation can tell
        // the now-playing title apart from the dialog's track.
        AppHost.row(a, 1).performClick();
        host.run();
        host.contextMenu(a, 0, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio Sounds", AppHost.trackInfo(R.id.artist_text));

        a = host.recreate();
        assertEquals("Breeze", AppHost.text(a, R.id.track_title));
        // The pause button being visible shows that the recreated screen still sees the track as
        // playing.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // Robolectric keeps managed dialogs out of the saved state: this is the platform's restore.
        a.showDialog(2);
        assertEquals("Drop", AppHost.trackInfo(R.id.title_text));
        assertEquals("Mivorio Sounds", AppHost.trackInfo(R.id.artist_text));
    }
}
