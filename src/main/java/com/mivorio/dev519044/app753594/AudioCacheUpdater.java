package com.mivorio.dev519044.app753594;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY becomes
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's),
 * and the map is saved to that file. Broadcasts SAVED or ERROR with all request extras echoed.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.KEY");
        String result = "ERROR";
        try {
            // The registered map is updated in place, so its other holders see the change.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map; it is not registered with
                    // AudioCacheService.
                    map = new AudioCacheMap(null);
                }
            }
            // Path, downloaded flag and state are all set before the write, so the saved file
            // holds all three.
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev519044.app753594.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.mivorio.dev519044.app753594.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes every request extra, so receivers can match KEY and AUDIO_CACHE_FILENAME to their
        // request.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
