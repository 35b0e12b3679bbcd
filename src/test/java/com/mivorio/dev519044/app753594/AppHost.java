package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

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
 * Every media source plays for two seconds. Stop the screens before close(): LocalBroadcastManager
 * outlives a test, and so would their receivers.
 */
final class AppHost implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    final LocalHttpServer server;
    final AudioService audio;
    /** The action of every service intent run() has handled, in order. */
    final List<String> actions = new ArrayList<>();
    private final ServiceController<AudioService> audioController;
    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private int startId;

    AppHost() throws IOException {
        server = new LocalHttpServer();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("127.0.0.1", URI.create(server.url("/")).getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Runs the main looper and each started service until nothing is left to do. */
    AppHost run() throws ClassNotFoundException {
        while (step()) {
        }
        return this;
    }

    /** Runs the main looper, then the next started service, if any, and the looper again. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    boolean step() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        actions.add(intent.getAction());
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            audio.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
        }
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
        assertTrue(row(a, position).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        String title = a.getString(titleRes);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    static List<String> rowTitles(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    /** The row at position, scrolled into view. */
    static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The track-info dialog's field, once the lookup's background work has shown the dialog. */
    static String trackInfo(int id) throws InterruptedException {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        audioController.destroy();
        ProxySelector.setDefault(systemProxy);
        server.close();
    }
}
