/*
 * Runs AudioCacheService inside Robolectric against a LocalHttpServer and checks downloads,
 * cancelling, deleting, and saving and loading the cache files. The service is driven both by
 * start intents, as other components send them, and through the object its binder hands out, as a
 * screen does. Any service the cache starts in turn, such as a downloader or a manager, is built
 * on demand and fed by deliverStarts. Because that work runs on worker threads and reports through
 * posted broadcasts, each check polls with await, which keeps delivering starts and idling the
 * main looper until the expected broadcast or state appears.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the actions, extras and broadcast names built below.
     */
    private static final String P = "com.mivorio.dev519044.app753594.";
    /**
     * 256 KiB served in four 64 KiB pieces with a 250 ms pause after each, so a transfer takes
     * about a second and can still be cancelled while DOWNLOADING.
     */
    private static final byte[] SLOW = new byte[4 * 65536];
    /**
     * Small enough to go out in one piece with no pause.
     */
    private static final byte[] SHORT = "ID3 short track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /** One running instance per service class, as Android keeps them. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Filled by AppHost.listen with the cache's broadcasts in the order they arrive;
     * awaitBroadcast and statusesOf read it, and tests may clear it to look only at what follows.
     */
    private List<Intent> broadcasts;
    private LocalHttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Mounted storage is the default here; only the no-storage test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttpServer()
                .serve("/slow.mp3", 200, "audio/mpeg", SLOW, 250)
                .serve("/short.mp3", 200, "audio/mpeg", SHORT, 0)
                .serve("/missing.mp3", 404, "audio/mpeg", "gone");
        broadcasts = AppHost.listen(P + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED");
        // Created before any test step, so bind and send always find a running instance.
        service = newService();
    }

    @After
    public void tearDown() {
        // Destroys every controller in the map, including those deliverStarts created for other
        // service classes.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        server.close();
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Keyed by class name so deliverStarts reuses this same instance for the cache's own
        // starts instead of building a second one.
        running.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    private void restartService() {
        // Removing before destroying keeps the map holding one live controller for the class; the
        // new instance plays a service that Android stopped and started again.
        running.remove(AudioCacheService.class.getName()).destroy();
        service = newService();
    }

    /** What a screen's cacheConnection gets. */
    private AudioCacheService bind() {
        // The cast holds only as long as onBind returns a ServiceBinder; serviceRef then leads to
        // the same object a screen's connection would reach.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.serviceRef.get();
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // Every action sent this way carries exactly one string extra, for example DELETE with
        // FROM_URI or SAVE_CACHE with FILENAME.
        intent.putExtra(P + "extra." + extra, value);
        running.get(AudioCacheService.class.getName()).withIntent(intent).startCommand(0, 1);
    }

    private void download(String url, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", autoplay != null)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        running.get(AudioCacheService.class.getName()).withIntent(intent).startCommand(0, 1);
    }

    /** Hands every service start the app asked for to the running instance of that service. */
    @SuppressWarnings("unchecked")
    private void deliverStarts() throws ClassNotFoundException {
        Intent intent;
        // Drains the application's queue of started services, so each start is handled exactly
        // once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name))
                running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            running.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the services' work (worker threads, main looper) until done holds, for at most 10 s. */
    private void await(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep, about 10 s; each round first hands over pending
        // starts and runs posted main-looper work so that worker results become broadcasts.
        for (int i = 0; i < 1000; i++) {
            deliverStarts();
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        // Lists every broadcast heard so far, which shows how far the flow got.
        throw new AssertionError("timed out; heard " + broadcasts);
    }

    /** The first broadcast NAME whose EXTRA is value (any, for null). */
    private Intent awaitBroadcast(String name, String extra, String value) throws Exception {
        // A one-element array lets the lambda hand the match back; a null value accepts the
        // broadcast whatever its extra holds.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : broadcasts)
                if (intent.getAction().endsWith(name) && (value == null || value.equals(intent.getStringExtra(P + "extra." + extra))))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    private List<String> statusesOf(String url) {
        // Gives STATUS_CHANGE states in arrival order for one URL, which the FILE extra carries,
        // so the exact lifecycle can be compared as a list.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(P + "extra.FILE")))
                states.add(intent.getStringExtra(P + "extra.STATUS"));
        return states;
    }

    private boolean autoplaySent() {
        // The autoplay pending intent fires a broadcast with this action, which the shadow
        // application records.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("test.PLAY".equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void downloadReportsEachStateThenAlreadyInCacheAutoplays() throws Exception {
        String url = server.url("/short.mp3");
        // The pending intent is what the service fires once the file is ready; FLAG_IMMUTABLE is
        // required on recent Android versions.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(url, play);

        String path = awaitBroadcast("DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(SHORT, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(url));
        assertTrue(bind().isDownloaded(url));
        // A finished queue takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(autoplaySent());

        // Clearing the recorded broadcasts makes the next check prove a second autoplay send, not
        // the first one.
        shadowOf(app).clearBroadcastIntents();
        download(url, play);
        // A second request for a cached file reports the same path without downloading again, and
        // still autoplays.
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(autoplaySent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelThenDownloadAgainThenDeleteAndHttpError() throws Exception {
        String slow = server.url("/slow.mp3");
        String next = server.url("/short.mp3");
        download(slow, null);
        await(() -> statusesOf(slow).contains("DOWNLOADING"));
        // The cancel goes out as a start intent, which deliverStarts hands over; the next download
        // is queued only after that.
        bind().cancelDownload(slow);
        deliverStarts();
        download(next, null);

        String path = awaitBroadcast("DOWNLOADED", "FROM_URI", next).getStringExtra(P + "extra.TO_PATH");
        // CANCELLED replaces DOWNLOADED for the slow file, while the next file finishes normally.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statusesOf(slow));
        assertFalse(bind().isDownloaded(slow));
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", "FROM_URI", next);
        // Deletion ends in DELETED, and the file on disk is gone too, not just its entry.
        awaitBroadcast("DELETED", "FROM_URI", next);
        assertFalse(new File(path).exists());
        assertFalse(bind().isDownloaded(next));

        String missing = server.url("/missing.mp3");
        download(missing, null);
        await(() -> statusesOf(missing).contains("ERROR"));
        // Here the ERROR broadcast's FILE extra carries the failure text, which names the HTTP
        // status.
        assertTrue(awaitBroadcast("ERROR", "FILE", null).getStringExtra(P + "extra.FILE").contains("404"));
    }

    @Test
    public void deleteEndingAfterTheServiceStopsIsReported() throws Exception {
        String url = server.url("/short.mp3");
        download(url, null);
        String path = awaitBroadcast("DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH");
        // deleteFile returns at once, and the deletion finishes after the instance that began it
        // has been destroyed; the new instance still sees its DELETED broadcast.
        assertTrue(bind().deleteFile(url));
        restartService();
        awaitBroadcast("DELETED", "FROM_URI", url);
        assertFalse(new File(path).exists());
    }

    @Test
    public void downloadWithoutMountedStorageStartsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String url = server.url("/short.mp3");
        // Without mounted storage the call returns false, starts no service, records no cache
        // entry and posts no foreground notification.
        assertFalse(bind().downloadFile(url, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(bind().isInCache(url));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void savedCacheLoadsInANewInstanceAndMergesAnotherFile() throws Exception {
        // Each file is saved by its own instance with its own flag, and each instance is restarted
        // after its save.
        bind().setItemFlag("http://127.0.0.1/other.mp3", true);
        send("SAVE_CACHE", "FILENAME", "other_cache.json");
        awaitBroadcast("SAVED", "FILENAME", "other_cache.json");
        restartService();
        bind().setItemFlag("http://127.0.0.1/own.mp3", true);
        send("SAVE_CACHE", "FILENAME", "own_cache.json");
        awaitBroadcast("SAVED", "FILENAME", "own_cache.json");
        restartService();
        // a new process: no map in memory
        AudioCacheService.registerCache("own_cache.json", null);
        AudioCacheService.registerCache("other_cache.json", null);

        send("LOAD_CACHE", "FILENAME", "own_cache.json");
        // LOAD_CACHE fills the static map in the background; polling getCache tells when it is
        // done.
        await(() -> AudioCacheService.getCache("own_cache.json") != null);
        AudioCacheService cache = bind();
        cache.switchFile("own_cache.json");
        assertTrue(cache.isDownloaded("http://127.0.0.1/own.mp3"));
        // The own file holds only its own entry, so nothing from the other file has crept in.
        assertFalse(cache.isInCache("http://127.0.0.1/other.mp3"));

        // Merging adds the other file's entries to the current map, keeping what was already
        // there.
        cache.loadAndMergeFile("other_cache.json");
        awaitBroadcast("LOADED", "FILENAME", "other_cache.json");
        assertTrue(cache.isDownloaded("http://127.0.0.1/other.mp3"));
        assertTrue(cache.isDownloaded("http://127.0.0.1/own.mp3"));
        // A merged file is deleted afterwards, so merging it again finds nothing to load and
        // starts no service.
        await(() -> !app.getFileStreamPath("other_cache.json").exists());
        cache.loadAndMergeFile("other_cache.json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void savingAnotherFileWritesThatFilesOwnMap() throws Exception {
        AudioCacheService cache = bind();
        cache.switchFile("kept_cache.json");
        cache.setItemFlag("http://127.0.0.1/kept.mp3", true);
        // Switching away from a file saves it, as the SAVED broadcast for kept_cache.json shows.
        cache.switchFile("next_cache.json");
        awaitBroadcast("SAVED", "FILENAME", "kept_cache.json");
        cache.setItemFlag("http://127.0.0.1/next.mp3", true);
        // Cleared so that the await below matches only the explicit save, not the one caused by
        // the switch.
        broadcasts.clear();
        send("SAVE_CACHE", "FILENAME", "kept_cache.json");
        awaitBroadcast("SAVED", "FILENAME", "kept_cache.json");
        String saved = new String(Files.readAllBytes(app.getFileStreamPath("kept_cache.json").toPath()));
        assertTrue(saved.contains("kept.mp3"));
        // The saved file holds only kept's map, even though next's map is current and has a newer
        // entry.
        assertFalse(saved.contains("next.mp3"));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsWrittenIntoIt() throws Exception {
        String url = server.url("/short.mp3");
        AudioCacheService cache = bind();
        cache.switchFile("first_cache.json");
        download(url, null);
        // The download began while first_cache.json was current and finishes after the switch to
        // second_cache.json.
        cache.switchFile("second_cache.json");

        String path = awaitBroadcast("DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH");
        // The finished download goes into the file it was requested for, not into the current one.
        assertFalse(cache.isInCache(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Dropping the in-memory map forces the switch below to read first_cache.json from disk,
        // which proves the entry was written to the file.
        AudioCacheService.registerCache("first_cache.json", null);
        cache.switchFile("first_cache.json");
        awaitBroadcast("LOADED", "FILENAME", "first_cache.json");
        assertTrue(cache.isDownloaded(url));
        assertEquals(path, cache.getFilePath(url));
    }
}
