/*
 * Drives the app's stream-status and metadata AsyncTasks and records every listener callback in a
 * list, then compares the list as a whole. Status pages come from a LocalHttpServer, and tags come
 * from Robolectric's MediaMetadataRetriever shadow, keyed per data source. finish() is the
 * required last step of each run: without idling the main looper, no callback would be delivered.
 */
package com.mivorio.dev519044.app753594;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Waits (bounded) for the task's background part, then runs its main-thread callback. */
    private static void finish(AsyncTask<?, ?, ?> task, boolean cancel) throws Exception {
        // The timeout turns a stuck task into a TimeoutException instead of a hung test.
        task.get(10, TimeUnit.SECONDS);
        if (cancel) {
            // The cancel comes after the background work has finished but before the looper idles.
            // That lets the test see a completed result being withheld. The false argument does
            // not interrupt anything.
            task.cancel(false);
        }
        // Idling runs the queued main-thread messages, and the task's result callback is among
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callbacks one StreamStatusTask run makes for a stream whose server answers 7.html so. */
    private static List<Object> status(int code, String page, boolean cancel) throws Exception {
        List<Object> calls = new ArrayList<>();
        // The server stays open until finish() returns, and the calls list is read only after it
        // closes.
        try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", code, "text/html", page)) {
            StreamStatusTask task = new StreamStatusTask(new StreamStatusTask.Listener() {
                @Override
                public void onStatusLoaded(LoadResult r) {
                    calls.add(r);
                }

                @Override
                public void onError(String text, int errorCode) {
                    // Errors are stored as "code text" strings, so a 404 with body gone compares
                    // as "-3 gone".
                    calls.add(errorCode + " " + text);
                }
            });
            // The task gets the stream URL, yet only /7.html is served, so every result depends on
            // the task fetching that page.
            task.execute(server.url("/stream;"));
            finish(task, cancel);
        }
        return calls;
    }

    @Test
    public void streamStatusPageGivesOneResultOrOneError() throws Exception {
        // The first six comma-separated numbers fill the counters in the order asserted below. The
        // rest, including its own comma, stays the song title.
        String good = "<html><body>3,1,9,100,2,128,Artist - Song, live</body></html>";
        List<Object> calls = status(200, good, false);
        assertEquals(1, calls.size());
        LoadResult r = (LoadResult) calls.get(0);
        assertEquals(Arrays.asList(3, 1, 9, 100, 2, 128), Arrays.asList(r.currentListeners, r.status,
                r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
        assertEquals("Artist - Song, live", r.getCurrentSong());

        assertEquals(Arrays.asList("-1 <html>not a status line</html>"),
                status(200, "<html>not a status line</html>", false));
        assertEquals(Arrays.asList("-3 gone"), status(404, "gone", false));
        // A result that arrives after cancel() is dropped.
        assertTrue(status(200, good, true).isEmpty());
    }

    @Test
    public void metadataTasksReadTagsWithNullsForMissingOnesOrFailures() throws Exception {
        // The 16 zero bytes only give the descriptor a real file. The tags come from the shadow,
        // not from this content.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16);
        // The shadow's key is the descriptor with offset 0 and length 16, the same values afd
        // carries.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 16);
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        String remote = "http://127.0.0.1/a.mp3";
        // Only a title is registered for the remote source, so artist, album and year come back
        // null.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Remote");
        String broken = "http://127.0.0.1/broken.mp3";
        // This source makes the retriever throw, and the expected outcome is four nulls rather
        // than a failure.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        List<String> tags = new ArrayList<>();
        // Each callback appends exactly four values, so the order of the task runs fixes the list
        // order.
        TrackInfoTask.Listener listener = (title, artist, album, year) ->
                tags.addAll(Arrays.asList(title, artist, album, year));
        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
        assetTask.execute(afd);
        finish(assetTask, false);
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
        remoteTask.execute(remote);
        finish(remoteTask, false);
        RemoteMetadataTask brokenTask = new RemoteMetadataTask(listener);
        brokenTask.execute(broken);
        finish(brokenTask, false);

        // Twelve entries: four from the asset, Remote plus three nulls, then four nulls from the
        // broken source.
        assertEquals(Arrays.asList("Title", "Artist", "Album", "1999", "Remote", null, null, null,
                null, null, null, null), tags);
    }
}
