/*
 * Tests SetRingtoneService through the same intent the screens send. setSound registers a local
 * receiver for the RINGTONE_SET and ERROR replies, builds the intent with the item, folder and
 * ringtone type, and runs onHandleIntent directly. It then runs the main looper, unregisters the
 * receiver and returns the reply actions in order. One test sets the ringtone, notification and
 * alarm from an asset, a file and a URL, and checks the new default's media row and bytes. The
 * other checks that a missing source gives ERROR naming the file and leaves the alarm default
 * unset.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String P = "com.mivorio.dev519044.app753594.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The last reply received, kept so a test can read its error message.
     */
    private Intent lastAnswer;

    /** Sends the intent the screens send to SetRingtoneService; returns the broadcasts it answers with. */
    private List<String> setSound(AudioItem item, String folder, int type) {
        List<String> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
                lastAnswer = intent;
            }
        };
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter only matches an intent whose categories it all contains, so replies sent with
        // the DEFAULT category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the service has finished before the looper is
        // run.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps receivers from earlier calls from recording replies in later ones.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return answers;
    }

    @Test
    public void soundBecomesTheDefaultForItsType() throws Exception {
        byte[] bell;
        // The expected bytes for the asset case come from the same asset the service copies.
        try (InputStream in = context.getAssets().open("Audio270387/bell.ogg")) {
            bell = in.readAllBytes();
        }
        File onDevice = new File(context.getFilesDir(), "chime.ogg");
        Files.write(onDevice.toPath(), "chime".getBytes(StandardCharsets.UTF_8));
        try (LocalHttpServer server = new LocalHttpServer()
                .serve("/alarm.ogg", 200, "audio/ogg", "alarm")) {
            // Each type from another kind of source: a playlist asset, a file, a URL.
            Object[][] cases = {
                    {RingtoneManager.TYPE_RINGTONE, "bell.ogg", "Audio270387", bell,
                            Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                    {RingtoneManager.TYPE_NOTIFICATION, onDevice.getPath(), null, "chime".getBytes(),
                            Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                    {RingtoneManager.TYPE_ALARM, server.url("/alarm.ogg"), "Audio270387", "alarm".getBytes(),
                            Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
            for (Object[] c : cases) {
                int type = (Integer) c[0];
                AudioItem item = new AudioItem("Sound", (String) c[1], "", AudioItem.Type.AUDIO);
                assertEquals(Arrays.asList(P + "RINGTONE_SET"), setSound(item, (String) c[2], type));
                // Robolectric's RingtoneManager keeps the default in Settings.System.
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
                try (Cursor row = context.getContentResolver().query(sound, new String[] {
                        MediaStore.MediaColumns.RELATIVE_PATH, (String) c[5]}, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    // RELATIVE_PATH may carry slashes, such as "Ringtones/", which become
                    // "Ringtones" for the compare.
                    assertEquals(c[4], row.getString(0).replace("/", ""));
                    assertEquals(1, row.getInt(1));
                }
                try (InputStream in = context.getContentResolver().openInputStream(sound)) {
                    // The default URI opens to exactly the source's bytes.
                    assertArrayEquals((byte[]) c[3], in.readAllBytes());
                }
            }
        }
    }

    @Test
    public void missingSourceGivesError() {
        // No "gone.ogg" is in the Audio270387 folder, so the copy has no source.
        AudioItem item = new AudioItem("Gone", "gone.ogg", "", AudioItem.Type.AUDIO);
        assertEquals(Arrays.asList(P + "ERROR"), setSound(item, "Audio270387", RingtoneManager.TYPE_ALARM));
        assertTrue(lastAnswer.getStringExtra(P + "ERROR_MESSAGE").contains("gone.ogg"));
        // The failed request left no alarm default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
