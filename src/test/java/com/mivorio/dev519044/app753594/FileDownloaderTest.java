/*
 * Runs the FileDownloader service in Robolectric against a LocalHttpServer and checks the
 * broadcasts it sends and the file it writes. Each test serves a body, starts the service with an
 * intent built by download, and waits with await until a named broadcast comes back. The worker
 * thread posts its broadcasts to the main looper, so await idles that looper between short sleeps.
 * The intent names a target path in the app's cache directory, an accepted type and a list of
 * unacceptable MIME types; a target that is a directory takes its name from the URL.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of the service's actions, extras and broadcast names.
     */
    private static final String P = "com.mivorio.dev519044.app753594.";

    /**
     * The service's broadcasts in arrival order; actions() turns them into short names for
     * whole-list comparisons.
     */
    private List<Intent> received;
    private LocalHttpServer server;
    private ServiceController<FileDownloader> controller;
    /**
     * Named like the last segment of the served paths, so the directory test can expect the same
     * file.
     */
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        Context context = RuntimeEnvironment.getApplication();
        target = new File(context.getCacheDir(), "track.mp3");
        received = AppHost.listen(P + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED",
                "CANCELLED", "ERROR");
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start(Intent intent) {
        // Each call is one start command on the same service instance, so a cancel reaches the
        // instance that runs the download.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Intent download(String url, String... unacceptable) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", target.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(unacceptable)));
    }

    /** Delivers broadcasts from the worker thread until one with the given name arrives. */
    private Intent await(String name) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Broadcasts posted from the worker only reach the receivers once the main looper runs
            // them.
            shadowOf(Looper.getMainLooper()).idle();
            // Scans everything received so far, so a broadcast that arrived earlier also ends the
            // wait; tests clear the list to avoid that.
            for (Intent intent : received) {
                if (intent.getAction().endsWith(name)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast, got " + actions());
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // The text after the last dot, for example DOWNLOADING.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void downloadsAndReportsProgress() throws Exception {
        byte[] body = new byte[3 * 1024 * 1024];
        // A fixed seed gives the same 3 MiB every run, and random bytes make a misplaced chunk
        // visible in the byte comparison.
        new Random(1).nextBytes(body);
        server.serve("/track.mp3", 200, "audio/mpeg", body, 0);

        start(download(server.url("/track.mp3"), "text/html"));

        Intent done = await("DOWNLOADED");
        assertEquals(target.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // Index 2 is the second PROGRESS broadcast, whose byte count equals the full body length.
        assertEquals(body.length, received.get(2).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInError() throws Exception {
        // The charset parameter does not stop the page from matching text/html, and the error
        // message names that type.
        server.serve("/page", 200, "text/html; charset=utf-8", "<html></html>")
                .serve("/missing", 404, "audio/mpeg", "gone");

        start(download(server.url("/page"), "text/html"));
        assertTrue(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        // Without clearing, the second await would return the first ERROR at once.
        received.clear();
        start(download(server.url("/missing"), "text/html"));
        assertTrue(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void directoryTargetTakesTheUrlsName() throws Exception {
        server.serve("/track.mp3", 200, "audio/mpeg", "ID3");
        // A directory as TO_PATH makes the service add the URL's last segment, which here gives
        // the target file.
        start(download(server.url("/track.mp3")).putExtra(P + "extra.TO_PATH", target.getParent()));
        assertEquals(target.getAbsolutePath(), await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadWithoutExtrasEndsInError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An intent with no extras fails with the invalid-parameters message and never opens a
        // connection.
        start(new Intent(context, FileDownloader.class));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // 8 MiB in 128 pieces of 64 KiB with 20 ms pauses takes over 2.5 s, so the cancel lands
        // while the body is still arriving.
        server.serve("/long.mp3", 200, "audio/mpeg", new byte[8 * 1024 * 1024], 20);
        String url = server.url("/long.mp3");
        start(download(url));
        await("DOWNLOADING");

        // The cancel names the download by its FROM_URI, so only that URL's transfer stops.
        start(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url));

        assertEquals(url, await("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        Thread.sleep(200); // the worker's own report, had it sent a second one
        shadowOf(Looper.getMainLooper()).idle();
        // The partly written file is removed on cancel.
        assertFalse(target.exists());
        // Exactly one CANCELLED and no DOWNLOADED or ERROR follows it.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), actions());
    }
}
