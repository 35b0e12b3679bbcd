/*
 * Persists one registered cache map. onHandleIntent looks the map up by FILENAME, serialises it
 * with write and reports by local broadcast. AudioCacheUpdater also calls write directly, and
 * AudioCacheLoader.read parses the same JSON layout back.
 */
package com.mivorio.dev519044.app753594;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * dir, where AudioCacheLoader reads it, then broadcasts SAVED or ERROR with FILENAME. Started as
 * a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted before the intent reaches the worker thread, so the service
        // is in the foreground for the whole write.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
        // This is null when nothing is registered under the name, and that gives ERROR without
        // touching the file.
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        // The result starts as ERROR, so any path that does not finish write reports failure.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.mivorio.dev519044.app753594.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev519044.app753594.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Holds the map's lock while writing, so two writers of one map do not interleave.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The lock also holds off AudioCacheMap's synchronized setters, so the HashMap is not
        // changed while it is being iterated.
        synchronized (map) {
            final JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                final CacheItem item = e.getValue();
                json.put(e.getKey(), new JSONObject()
                        .put("downloaded", item.downloaded)
                        .put("localPath", item.localPath)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
            // MODE_PRIVATE replaces the old contents, so the file holds exactly the map as of this
            // write.
            try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }
}
