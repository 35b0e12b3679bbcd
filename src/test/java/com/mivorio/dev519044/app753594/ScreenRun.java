/*
 * Starts every launcher activity that the package manager resolves for the app's own package and
 * lets the host run. It then prints the screen's title, its playlist rows and its control labels,
 * and saves a PNG of the whole window. A single AppHost serves both playlist files for the whole
 * loop and is closed after the last screen. An activity whose class cannot be loaded is reported
 * and skipped, so the other screens still run.
 */
package com.mivorio.dev519044.app753594;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's run command, `mvn -B -q test -Dtest=ScreenRun`: starts each launcher activity of the
 * manifest in Robolectric (AppHost playing Android's part, the screens' remote URLs served from
 * 127.0.0.1), prints what the screen shows and writes its picture to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenRun {

    @Test
    public void showEachLauncherScreen() throws Exception {
        try (AppHost host = new AppHost()) {
            // Both playlists are registered before any activity starts, so a screen that asks for
            // them while it is being created finds them served.
            host.server.serve("/playlists/evening.m3u", 200, "audio/x-mpegurl", Audio270387Test.EVENING);
            host.server.serve("/playlists/night.m3u", 200, "audio/x-mpegurl", Audio270394Test.NIGHT);
            // setPackage limits the query to this app's own launcher entries.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                String name = info.activityInfo.name;
                Class<? extends Activity> type;
                try {
                    // Only ClassNotFoundException is caught; asSubclass throws ClassCastException
                    // if the name is not an Activity.
                    type = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println("== " + name + ": not built yet");
                    continue;
                }
                Activity activity = Robolectric.buildActivity(type).setup().get();
                // Runs between setup() and show(), so the screen is read only after the host has
                // run.
                host.run();
                show(activity);
            }
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // The null check sits in the loop condition, so a list without an adapter prints no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
        }
        List<String> controls = new ArrayList<>();
        // collect returns at once on null, so a screen without music_controls prints an empty
        // controls line.
        collect(activity.findViewById(R.id.music_controls), controls);
        System.out.println("  controls: " + String.join(" | ", controls));

        View screen = activity.getWindow().getDecorView();
        // The size comes from the decor view that setup() laid out under the fixed 360x640dp
        // qualifiers.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }

    /** The texts and the visible buttons of the controls, in layout order. */
    private static void collect(View view, List<String> out) {
        // A view that is invisible or gone hides its whole subtree from the list.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageButton) {
            // Buttons show their content description in brackets, so one described as Play appears
            // as [Play].
            out.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Depth-first recursion in child index order yields layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
