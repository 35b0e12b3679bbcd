/*
 * Runs the same load, expand, save and cancel scenarios against five playlist manager services
 * that share one intent protocol. Each parameter row supplies a manager's screen name, its service
 * class and three method references to read its status, set its playlist and get its playlist.
 * setUp starts listening for the manager's five broadcasts before each test. handle() feeds an
 * intent straight to onHandleIntent and then runs the main looper so the replies arrive, and
 * heard() drains them into short strings to compare. saved() writes the two-track file that LOAD
 * reads back.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The five playlist managers (separate code, one protocol) driven by their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Actions and broadcasts are named per screen through prefix(), while every extra uses the
     * shared X prefix, so all five managers read and write the same extra keys.
     */
    private static final String P = "com.mivorio.dev519044.app753594.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final String FILE = "list.json";

    /**
     * Each row is screen, service class, status reader, playlist setter and playlist getter. The
     * casts give each method reference a functional-interface target type, which an Object[]
     * element cannot supply. Two managers name their methods getStatus/…CurrentPlaylist, two
     * readStatus/…LoadedPlaylist, and one mixes readStatus with …CurrentPlaylist.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio270387", Audio270387_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio270387_PlaylistManager::getStatus,
                (Consumer<Playlist>) Audio270387_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio270387_PlaylistManager::getCurrentPlaylist},
            {"Audio270389", Audio270389_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio270389_PlaylistManager::getStatus,
                (Consumer<Playlist>) Audio270389_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio270389_PlaylistManager::getCurrentPlaylist},
            {"Audio270392", Audio270392_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio270392_PlaylistManager::readStatus,
                (Consumer<Playlist>) Audio270392_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio270392_PlaylistManager::getLoadedPlaylist},
            {"Audio270394", Audio270394_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio270394_PlaylistManager::readStatus,
                (Consumer<Playlist>) Audio270394_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio270394_PlaylistManager::getLoadedPlaylist},
            {"Audio270395", Audio270395_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio270395_PlaylistManager::readStatus,
                (Consumer<Playlist>) Audio270395_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio270395_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<? extends Service> type;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener that setUp registers, and emptied by each heard() call.
     */
    private List<Intent> broadcasts;

    public PlaylistManagersTest(String screen, Class<? extends Service> type,
            Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.type = type;
        this.status = status;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() {
        // ERROR is listened for along with the four success broadcasts so that the cancel test can
        // see the failure reply.
        broadcasts = AppHost.listen(prefix() + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /**
     * For the first row this gives "com.mivorio.dev519044.app753594.Audio270387.PlaylistManager.".
     */
    private String prefix() {
        return P + screen + ".PlaylistManager.";
    }

    private Service manager() {
        // Each call creates a fresh service with onCreate already run, so each test starts from a
        // new instance.
        return Robolectric.buildService(type).create().get();
    }

    private Intent intent(String action) {
        // An explicit intent such as "<prefix>action.LOAD" aimed at this manager's class, always
        // carrying FILENAME "list.json".
        return new Intent(prefix() + "action." + action, null, app, type).putExtra(X + "FILENAME", FILE);
    }

    /** Runs the intent as the manager's worker thread would, then delivers its broadcasts. */
    private void handle(Service manager, Intent intent) throws Exception {
        // onHandleIntent is reached by reflection and runs on the test thread, so the work has
        // finished before the looper is run.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Without this idle the replies would still be queued, and heard() would return an empty
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "broadcast name: STATUS|FILENAME|PLAYLIST_ID" of each broadcast since the last call. */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Keeps only the text after the last dot, such as "PLAYLIST_LOADED". A missing extra
            // prints as "null", for example "PLAYLIST_NOT_LOADED: NOT_FOUND|list.json|null".
            heard.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + ": "
                    + b.getStringExtra(X + "STATUS") + "|" + b.getStringExtra(X + "FILENAME") + "|"
                    + b.getStringExtra(X + "PLAYLIST_ID"));
        }
        // Clearing means each call reports only the broadcasts since the previous call.
        broadcasts.clear();
        return heard;
    }

    private Playlist saved() throws Exception {
        Playlist playlist = PlaybackTest.playlist("/sdcard/a.ogg", "/sdcard/b.ogg");
        // Writes the playlist to FILE in the app's private storage. The playlist is returned so
        // tests can compare its id with the broadcast's PLAYLIST_ID.
        new Playlist.PlaylistFile(playlist).write(app, FILE);
        return playlist;
    }

    @Test
    public void loadGivesTheSavedPlaylistOnlyWhileItIsFresh() throws Exception {
        Service manager = manager();
        // 86400000 ms is 24 hours, so a file written moments earlier counts as fresh.
        Intent load = intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        handle(manager, load);
        // No file exists yet, so LOAD replies NOT_FOUND with no playlist id.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED: NOT_FOUND|list.json|null"), heard());
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

        Playlist saved = saved();
        // The same intent is reused, but now the file exists, so the reply carries the saved
        // playlist's id.
        handle(manager, load);
        assertEquals(Arrays.asList("PLAYLIST_LOADED: null|list.json|" + saved.id), heard());
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals(2, getPlaylist.get().size());

        // The age is measured on the real clock: a file older than 1 ms is stale for MAX_AGE 1.
        Thread.sleep(5);
        // putExtra replaces the earlier MAX_AGE on the same intent, which now reads the 5 ms old
        // file as stale.
        handle(manager, load.putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED: STALE|list.json|null"), heard());
        assertEquals(PlaylistStatus.STALE, status.apply(app));
    }

    @Test
    public void expandGivesTheExpandedPlaylistAndSavesIt() throws Exception {
        Service manager = manager();
        // The manager reads the four track arrays from its resources: ids 1..4 here.
        final Resources base = app.getResources();
        // The override ignores the real resources. Id n returns row n-1, so 1 is files (a local
        // path and a loopback URL), 2 titles, 3 descriptions and 4 types. Any other id throws an
        // index error.
        final Resources arrays = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[][] {{"/sdcard/a.ogg", "http://127.0.0.1/live"}, {"A", "Live"},
                    {"a", "live"}, {"audio", "stream"}}[id - 1];
            }
        };
        // Swapping the base context of the already created manager makes its getResources() return
        // the fake arrays above.
        ReflectionHelpers.setField(ContextWrapper.class, manager, "mBase", new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
        Playlist input = PlaybackTest.playlist();
        // Gives the manager the playlist that EXPAND starts from. Its id is kept in the result.
        setPlaylist.accept(input);
        // An AudioService whose PLAY waits for this playlist is handed the expanded one.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // A PLAY for input.id at track 0, with a PendingIntent (request code 7) to this manager's
        // LOAD as the way to obtain the playlist.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.PLAYLIST_ID", input.id).putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, intent("LOAD"), 0)), 0, 1);
        handle(manager, intent("EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        // The EXPANDED reply carries the playlist id but no filename, and the SAVED reply carries
        // the filename but no id.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED: null|null|" + input.id, "PLAYLIST_SAVED: null|list.json|null"),
                heard());
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        Playlist expanded = getPlaylist.get();
        // The expanded playlist keeps the input's id, and item 1 takes its title "Live" from title
        // array 2.
        assertEquals(Arrays.asList(input.id, "Live"), Arrays.asList(expanded.id, expanded.getItem(1).title));
        // The waiting AudioService received the expanded two-track playlist.
        assertEquals(2, service.getPlaylist().size());

        // SAVE writes the manager's playlist; a LOAD reads it back.
        setPlaylist.accept(saved());
        // Deleting the file written by saved() means the following LOAD can only succeed if SAVE
        // wrote it again.
        new java.io.File(app.getFilesDir(), FILE).delete();
        handle(manager, intent("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED: null|list.json|null"), heard());
        // This LOAD carries no MAX_AGE extra.
        handle(manager, intent("LOAD"));
        assertEquals(2, getPlaylist.get().size());
    }

    @Test
    public void cancelEndsTheLoadInCancelledLoading() throws Exception {
        // The file exists, so the failure cannot be NOT_FOUND.
        saved();
        Service manager = manager();
        // CANCEL goes through onStartCommand before the LOAD is handled, so the LOAD that follows
        // replies ERROR with status CANCELLED_LOADING instead of loading the file.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        handle(manager, intent("LOAD"));
        assertEquals(Arrays.asList("ERROR: CANCELLED_LOADING|list.json|null"), heard());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
    }
}
