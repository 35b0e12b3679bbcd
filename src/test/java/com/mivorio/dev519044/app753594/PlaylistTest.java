/*
 * Robolectric tests of Playlist, its builder, PlaylistFile, PlaylistExpander and AudioItem.
 * arrays() makes a context whose string arrays 1 to 4 come from the test, and playlist() uses it
 * to build a playlist whose titles are "T0", "T1" and so on. The tests cover building from the
 * screen's real resource arrays, moving next and previous under each repeat mode, shuffling and
 * identity checks, and writing a file and reading it back along with Parcel transport. They also
 * cover expanding remote .pls and .m3u lists served by a LocalHttpServer, and cancelling an
 * expansion that is blocked on the network.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Built playlists take this whole string as their title. The tests expect "Audio270387" as
     * their folder.
     */
    private static final String NAME = "Audio270387/playlist_753594_519044_270387";
    private final Context app = RuntimeEnvironment.getApplication();

    /** A context whose string arrays 1..4 are files, titles, descriptions and types (test data stays out of src/main/res). */
    private Context arrays(final String[] files, final String[] types) {
        final Resources base = app.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Id 1 gives the files and id 4 the types. Id 2 gives titles "T0", "T1" and so on,
                // and any other id gives descriptions "D0", "D1" and so on, always the same length
                // as files.
                return id == 1 ? files : id == 4 ? types : prefix(id == 2 ? "T" : "D", files.length);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    private static String[] prefix(String p, int n) {
        // For example, prefix("T", 3) gives {"T0", "T1", "T2"}.
        String[] a = new String[n];
        for (int i = 0; i < n; i++) {
            a[i] = p + i;
        }
        return a;
    }

    private Playlist playlist(String... files) {
        String[] types = new String[files.length];
        // Every track is typed "audio", so nothing in these playlists is expandable.
        Arrays.fill(types, "audio");
        Context context = arrays(files, types);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = NAME;
        // addTracks returns the builder, which is reassigned. The id is set afterwards and still
        // reaches build().
        builder = builder.addTracks(context, 1, 2, 3, 4);
        builder.id = "Audio270387";
        return builder.build();
    }

    @Test
    public void buildsTheScreenPlaylistFromItsArrays() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = NAME;
        builder = builder.addTracks(app, R.array.Audio270387_track_files, R.array.Audio270387_track_titles,
                R.array.Audio270387_track_descriptions, R.array.Audio270387_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The id is the full package name plus the screen. The folder asserted below is
        // "Audio270387", not the id.
        builder.id = "com.mivorio.dev519044.app753594.Audio270387";
        Playlist p = builder.build();

        assertEquals("com.mivorio.dev519044.app753594.Audio270387", p.id);
        assertEquals(NAME, p.title);
        assertEquals("Audio270387", p.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        String[] titles = app.getResources().getStringArray(R.array.Audio270387_track_titles);
        assertEquals(titles.length, p.size());
        assertEquals(titles[1], p.getItem(1).title);
        // A new playlist has no current track, which is shown as -1.
        assertEquals(-1, p.getCurrentIndex());
        // Asking for the item one past the end gives null, not an exception.
        assertNull(p.getItem(p.size()));
        // a clip in the screen's asset folder, a downloadable URL, a live stream, a remote playlist
        AudioItem clip = p.getItem(0);
        assertTrue(clip.isAsset() && !clip.isUrl() && !clip.isDownloadable());
        // open throws if the asset is missing, so the clip's path is relative to the playlist's
        // folder.
        app.getAssets().open(p.folder + "/" + clip.path).close();
        assertTrue(p.getItem(3).isDownloadable() && !p.getItem(3).isAsset());
        assertTrue(p.getItem(4).type.isLiveStream() && p.getItem(4).isUrl() && !p.getItem(4).isDownloadable());
        assertEquals(AudioItem.Type.PLAYLIST, p.getItem(5).type);
        // The arguments are the types array id first and the files array id second.
        assertTrue(Playlist.isExpandable(app, R.array.Audio270387_track_types, R.array.Audio270387_track_files));
        // An absolute device path is not treated as an asset.
        assertFalse(new AudioItem("", "/sdcard/x.mp3", "", AudioItem.Type.AUDIO).isAsset());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", "b", "c");
        // With no current track, a manual next goes to index 0.
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2) && !p.isCurrentIndex(1));
        // OFF: no track after the last nor before the first; the index stays
        assertEquals(-1, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK repeats a finished track, but a manual next moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Current is 0 here, so a completed track under ONE_TRACK stays at 0. The manual next then
        // returns 1.
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.next(Playlist.AdvanceReason.MANUAL));
        // ALL_TRACKS wraps both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // next also moves the current index. From 2 it wraps to 0, and previous from 0 wraps to 2.
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.previous());
        p.setCurrentIndex(7);
        // With three tracks, 7 is out of range, so the playlist is left with no current track.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndIdentityChecks() {
        String[] files = prefix("f", 20);
        Playlist p = playlist(files);
        Playlist copy = playlist(files);
        // Two playlists built from the same files match in order and by isSameAs, but isEqualTo
        // holds only for the playlist itself.
        assertTrue(p.hasSameOrder(copy) && p.isSameAs(copy) && !p.isEqualTo(copy) && p.isEqualTo(p));
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        // Shuffling moves the tracks but keeps the current one as the same object.
        assertSame(current, p.getCurrentItem());
        assertEquals(20, p.size());
        assertFalse(p.hasSameOrder(copy));
        for (String f : files) {
            // Every path is still present after the shuffle, and an unknown path gives -1.
            assertTrue(p.indexOfPath(f) >= 0);
        }
        assertEquals(-1, p.indexOfPath("nope"));
        // indexOf finds the object itself; a copy of the track is found by path only
        AudioItem other = copy.getItem(0);
        assertEquals(-1, p.indexOf(other));
        int at = p.indexOfPath(other.path);
        assertEquals(at, p.indexOf(p.getItem(at)));
        // areSame holds for the matching track in an independently built playlist, and for two
        // nulls. It fails when only one side is null.
        assertTrue(AudioItem.areSame(other, p.getItem(p.indexOfPath("f0"))) && AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, other) || AudioItem.areSame(other, null) || other.isSameAs(AudioItem.empty()));
        // A playlist with the same id but a different title and no tracks does not count as the
        // same.
        assertFalse(p.isSameAs(null) || p.isSameAs(new Playlist(p.id, "other", new ArrayList<AudioItem>())));
    }

    @Test
    public void savesAndReadsBackThePlaylistFile() throws Exception {
        Playlist p = playlist("a.mp3", "http://h/b");
        p.creator = "c";
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.getItem(1).album = "al";
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        out.write(app, "Audio270387_playlist.json");
        // After a completed write, the timestamp is set and the file is neither writing nor in
        // error.
        assertTrue(out.timestamp > 0 && !out.isWriting() && !out.hasError());

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.read(app, "Audio270387_playlist.json");
        Playlist back = in.createPlaylist(app);
        // Reading restores the timestamp that was written, not the time of the read.
        assertEquals(out.timestamp, in.timestamp);
        assertTrue(back.isSameAs(p) && back.hasSameOrder(p));
        assertEquals("Audio270387", back.folder);
        assertEquals("c", back.creator);
        // image was never set, so it reads back as null.
        assertNull(back.image);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals("al", back.getItem(1).album);
        assertEquals("T1", back.getItem(1).title);

        // AudioItem travels in intents and saved state as a Parcelable
        Parcel parcel = Parcel.obtain();
        back.getItem(1).writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from where writeToParcel started.
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("al", item.album);
        assertTrue(item.isSameAs(p.getItem(1)) && item.type == AudioItem.Type.AUDIO);

        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            // No file of this name has been written, so read throws FileNotFoundException and
            // marks the error.
            missing.read(app, "Audio270392_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasError());
        }
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // With the state set to CANCELLED before read, the read leaves it cancelled and not
        // reading, and no playlist is created.
        cancelled.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        cancelled.read(app, "Audio270387_playlist.json");
        assertTrue(cancelled.isCancelled() && !cancelled.isReading());
        assertNull(cancelled.createPlaylist(app));

        // Truncated JSON makes read fail with an IOException, not with a parse exception of
        // another type.
        app.openFileOutput("bad.json", Context.MODE_PRIVATE).write("{\"items\":".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.read(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasError());
        }
    }

    @Test
    public void expandsRemotePlaylistsOverHttp() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The first entry has Length -1 and becomes a live stream titled "Radio". The second
            // has Length 60 and becomes a downloadable track. That track has no Title2, so it
            // keeps the entry's own title "T1".
            server.serve("/radio.pls", 200, "audio/x-scpls",
                    "[playlist]\nFile1=http://h/live\nTitle1=Radio\nLength1=-1\nFile2=http://h/f.mp3\nLength2=60\nNumberOfEntries=2\n");
            server.serve("/dir/list.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n\nhttp://h/s2\n");
            server.serve("/empty.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n");
            String[] files = {"http://h/x.mp3", server.url("/radio.pls"), server.url("/dir/list.m3u")};
            // an entry counts only when it is a remote playlist with an http/https URL
            assertFalse(Playlist.isExpandable(arrays(new String[]{"a.m3u", "b"}, new String[]{"playlist", "stream"}), 4, 1));

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", NAME);
            expander.info = "i";
            assertTrue(expander.isPending());
            // Three entries expand to 1 + 2 + 2 = 5 tracks: the plain URL, the two .pls entries
            // and the two .m3u entries.
            Playlist p = expander.addTracks(files, prefix("T", 3), prefix("D", 3),
                    new String[]{"audio", "playlist", "playlist"}).build();
            // Once build() returns, the expander is no longer pending, running or cancelled.
            assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());
            assertEquals("id", p.id);
            assertEquals(NAME, p.title);
            assertEquals("i", p.info);
            assertEquals(5, p.size());
            assertEquals("http://h/x.mp3", p.getItem(0).path);
            assertEquals("Radio", p.getItem(1).title);
            assertTrue(p.getItem(1).type.isLiveStream());
            assertEquals("T1", p.getItem(2).title);
            assertTrue(p.getItem(2).isDownloadable());
            assertEquals(server.url("/dir/song.mp3"), p.getItem(3).path);
            assertEquals("Song", p.getItem(3).title);
            assertTrue(p.getItem(3).isDownloadable());
            assertTrue(p.getItem(4).type.isLiveStream());

            // an entry that cannot be fetched, or holds no tracks, fails the whole expansion
            for (String path : new String[]{"/missing.pls", "/empty.m3u"}) {
                Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", NAME)
                        .addTracks(new String[]{server.url(path)}, new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"});
                assertNull(failing.build());
                // A failed expansion returns null without being marked cancelled, which tells
                // failure apart from cancellation.
                assertFalse(failing.isCancelled());
            }
        }
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheNetwork() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The server waits 3000 ms before sending 70000 zero bytes, so the request is still
            // blocked when the cancel arrives.
            server.serve("/slow.m3u", 200, "audio/x-mpegurl", new byte[70000], 3000);
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", NAME).addTracks(
                    new String[]{server.url("/slow.m3u")}, new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"});
            // The result starts as a non-null playlist, so a null at the end proves that build()
            // itself returned null.
            final AtomicReference<Playlist> result = new AtomicReference<>(playlist("x"));
            Thread worker = new Thread(() -> result.set(expander.build()));
            worker.start();
            // Polls for up to 500 × 10 ms = 5 s until the worker has started the expansion.
            for (int i = 0; i < 500 && !expander.isRunning(); i++) {
                Thread.sleep(10);
            }
            Thread.sleep(300); // lets the request reach the server's 3 s pause
            expander.cancel();
            // Joining for 2 s, with about 0.3 s already gone, ends before the server's 3 s pause
            // does. The worker can only have finished because of the cancel.
            worker.join(2000);
            assertFalse(worker.isAlive());
            assertNull(result.get());
            assertTrue(expander.isCancelled() && !expander.isRunning());
        }
    }
}
