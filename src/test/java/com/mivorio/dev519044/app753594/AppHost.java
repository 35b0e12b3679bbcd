package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays Android's part for the screens under Robolectric: AudioService answers bindService and
 * run() hands every started service intent to its service (AudioService keeps one instance, an
 * IntentService handles its intent on the test thread). The app's HTTP goes through a proxy to
 * a LocalHttpServer, so the screens' remote URLs are served from 127.0.0.1 and never contacted.
 * Every media source plays for two seconds. close() closes the screen it started last; close any
 * other screen before: LocalBroadcastManager outlives a test, and so would their receivers.
 */
final class AppHost implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    final LocalHttpServer server;
    final AudioService audio;
    /** The action of every service intent run() has handled, in order. */
    final List<String> actions = new ArrayList<>();
    private final ServiceController<AudioService> audioController;
    private ActivityController<? extends Activity> screen;
    /**
     * Captured before the constructor replaces the default, so close() can put it back for the
     * next test.
     */
    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private int startId;

    AppHost() throws IOException {
        server = new LocalHttpServer();
        // Every HTTP request, whatever host it names, goes to the local server. The port is read
        // from server.url because the server chooses it.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("127.0.0.1", URI.create(server.url("/")).getPort()));
        // select always returns this one proxy, so there is no direct route to fall back on. A
        // failed connection reaches the app as an IOException.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Each source lasts 2000 ms with no preparation delay, which is why the screens show 0:02
        // as the total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The service is only created here. Its start commands reach it one by one through step().
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // A screen's bindService gets this same instance's binder, so the screen and the test see
        // one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Starts the screen, with the intent if one is given, leaving the services it starts to run(). */
    <T extends Activity> T start(Class<T> type, Intent... intent) {
        // Only the first intent is used; any further intents are ignored.
        ActivityController<T> controller = intent.length == 0
                ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent[0]);
        // setup() takes the screen through to resumed and visible. An earlier screen is not closed
        // here, so its receivers stay registered.
        screen = controller.setup();
        return controller.get();
    }

    /** Starts the screen and lets the services it starts finish. */
    <T extends Activity> T open(Class<T> type) throws Exception {
        T a = start(type);
        run();
        return a;
    }

    /** Closes the screen and opens it again. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T reopen() throws Exception {
        // The class is read before closeScreen() clears screen.
        Class<T> type = (Class<T>) screen.get().getClass();
        closeScreen();
        return open(type);
    }

    /** Recreates the screen as a configuration change does: the new one gets the saved state. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate() throws Exception {
        // The new activity is given the old one's saved state. run() then lets the services it
        // starts finish.
        screen.recreate();
        run();
        return (T) screen.get();
    }

    private void closeScreen() {
        if (screen != null) {
            // The calls follow lifecycle order. destroy() is what lets the screen drop its
            // receivers and bindings.
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    /** Runs the main looper and each started service until nothing is left to do. */
    AppHost run() throws ClassNotFoundException {
        // The loop stops only once idling leaves no started service queued. A service that starts
        // another keeps it going.
        while (step()) {
        }
        return this;
    }

    /** Runs the main looper, then the next started service, if any, and the looper again. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    boolean step() throws ClassNotFoundException {
        // Idling first lets work posted to the main thread queue its service starts before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // The action is recorded before the service runs, so it is listed even if handling throws.
        actions.add(intent.getAction());
        // Every started intent must name its component; an implicit one fails here with a
        // NullPointerException.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            // Each start gets a new id, counting from 1, for the one long-lived AudioService.
            audio.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // A new IntentService per intent runs onHandleIntent on the test thread and is then
            // destroyed.
            Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
        } else {
            // Any other service gets a new instance per intent, always with start id 1, and is
            // never destroyed.
            Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
        }
        // Idling again delivers what the service posted back before the next intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Clicks a view of the activity and lets the app react. */
    void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        run();
    }

    /** Picks an options menu item and lets the app react. */
    void menu(Activity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    void contextMenu(Activity a, int position, int titleRes) throws Exception {
        // The long press must be consumed, meaning the row opened its context menu.
        assertTrue(row(a, position).performLongClick());
        // The context menu is a framework AlertDialog, unlike the support dialog that press()
        // expects.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        String title = a.getString(titleRes);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Entries are matched on their exact displayed text.
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    /** Checks what a screen shows as it opens: its title, its rows and the controls, stopped. */
    static void assertOpened(MivorioActivity a, String title, List<String> rows, String firstDescription) {
        // A fresh screen shows no track, with play visible, pause hidden, and both times at 0:00.
        assertEquals(title, a.getSupportActionBar().getTitle());
        assertEquals(rows, rowTitles(a));
        assertEquals(firstDescription, ((TextView) row(a, 0).findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:00", text(a, R.id.time_total));
    }

    /**
     * Starts a screen whose playlist must be expanded: the refresh spinner shows until the
     * services it starts are done.
     */
    <T extends Activity> T startUnderTheSpinner(Class<T> type) throws Exception {
        T a = start(type);
        // A single step, so the spinner is checked while services started later are still waiting.
        step();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        return a;
    }

    /**
     * Turns shuffle and repeat-one on from the buttons, then repeat-all from the options menu, and
     * opens the screen again: its menu shows the modes.
     */
    <T extends Activity> T shuffleRepeatAndReopen(T a) throws Exception {
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // The repeat button turns repeat-one on; the menu item after it switches to repeat-all.
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The reopened screen's menu has to reflect the modes set from the closed one.
        T b = reopen();
        Menu options = shadowOf(b).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        return b;
    }

    /**
     * The screen expands its playlist under the spinner and saves it; opened again it loads the
     * saved file, and refresh from the menu expands it again.
     */
    void expandsSavesAndReloads(Class<? extends Activity> type, List<String> titles) throws Exception {
        // The expansion action is the screen's full class name followed by this suffix.
        String expand = type.getName() + ".PlaylistManager.action.EXPAND";
        Activity a = startUnderTheSpinner(type);
        assertEquals(titles, rowTitles(a));
        // The saved file is named after the screen's simple class name.
        assertTrue(a.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());

        // Cleared so that only the reopen's service starts are checked.
        actions.clear();
        a = reopen();
        assertEquals(titles, rowTitles(a));
        // Opened again, the screen must load the saved file without expanding.
        assertFalse(actions.contains(expand));
        menu(a, R.id.refresh);
        assertTrue(actions.contains(expand));
        assertEquals(titles, rowTitles(a));
    }

    /**
     * Plays the row, pauses, resumes, goes to the next track and back and seeks, as a user does
     * with the controls; the row's track is first and next follows it.
     */
    void playPauseSkipAndSeek(Activity a, int position, String first, String next) throws Exception {
        row(a, position).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals(audio.getNowPlayingText(), text(a, R.id.track_title));
        assertTrue(text(a, R.id.track_title).contains(first));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // 0:02 comes from the 2000 ms every source is given.
        assertEquals("0:02", text(a, R.id.time_total));

        click(a, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(a, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        click(a, R.id.next);
        assertEquals(next, audio.getCurrentItem().title);
        assertTrue(text(a, R.id.track_title).contains(next));
        click(a, R.id.prev);
        assertEquals(first, audio.getCurrentItem().title);
        assertTrue(text(a, R.id.track_title).contains(first));

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // fromUser is true, as it is for a drag. 1500 ms shows as 0:01 because the formatter
        // truncates.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, audio.getPosition());
        assertEquals("0:01", text(a, R.id.time_current));
    }

    /**
     * Sets the row's sound as the ringtone from its context menu, the first time: the screen
     * sends the user to allow writing settings, then asks for storage, then sets it.
     */
    void setRingtone(Activity a, int position) throws Exception {
        // External storage is mounted so the ringtone has somewhere to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies writing settings, so the screen has to send the user to Settings
        // first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(a, position, R.string.audio_context_menu_ringtone);
        // Accepts the screen's explanation, which opens the settings screen.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result arrives, as if the user had switched it on in Settings.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted before the callback, in case the screen checks it again there.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    /** Collects, from now on, each local broadcast whose action is prefix + one of the names. */
    static List<Intent> listen(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        List<Intent> heard = new ArrayList<>();
        // The receiver is never unregistered, so the list keeps growing for as long as the manager
        // lives.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        heard.add(intent);
                    }
                }, filter);
        return heard;
    }

    static List<String> rowTitles(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // A list with no adapter gives no titles instead of failing. The adapter must be a
        // PlaylistAdapter.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    /** The row at position, scrolled into view. */
    static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Scroll, then idle, so the holder is laid out. A position that is never bound fails with
        // a NullPointerException.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The track-info dialog's field, once the lookup's background work has shown the dialog. */
    static String trackInfo(int id) throws InterruptedException {
        // Polls for up to about 5 s (500 × 10 ms) for the lookup thread to show the dialog with
        // the field. After that the field is read anyway.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Presses a button of the latest dialog. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idle so that work the click posts runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        // The screen goes first, while the service it binds still exists. The proxy and server go
        // last.
        closeScreen();
        audioController.destroy();
        ProxySelector.setDefault(systemProxy);
        server.close();
    }
}
