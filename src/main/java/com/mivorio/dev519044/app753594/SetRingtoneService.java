package com.mivorio.dev519044.app753594;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist folder, a file on the device, or a URL) into the shared folder for that kind of sound,
 * registers the copy with MediaStore and sets it through RingtoneManager. Answers with the
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev519044.app753594.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is absent, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // store runs first, so any failure leaves the current default sound as it was.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into "null", so the extra is never null.
            answer.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Copies the item's sound into the shared folder for the type, registered with MediaStore as
     * a sound of that type, and returns its MediaStore URI.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // A null or empty folder means the asset path is taken from the asset root.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.path : item.path);
        } else if (item.isUrl()) {
            in = new URL(item.path).openStream();
        } else {
            in = new FileInputStream(item.path);
        }
        // Any type other than notification or alarm is stored with ringtones.
        String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the path, e.g. "tones/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.path).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = null;
        // From Q, MediaStore places the file from RELATIVE_PATH. Before Q the app writes the file
        // itself at the DATA path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the folder and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(kind);
            // The result is ignored because mkdirs also returns false when the folder already
            // exists.
            dir.mkdirs();
            path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // Removing any earlier row for the same path keeps one MediaStore entry when the same
            // name is stored again.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        }
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            // The copy below, which would close the input, is not reached, so it is closed here.
            in.close();
            throw new IOException("MediaStore did not take " + name);
        }
        OutputStream out = path != null ? new FileOutputStream(path) : resolver.openOutputStream(uri);
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) {
                target.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
