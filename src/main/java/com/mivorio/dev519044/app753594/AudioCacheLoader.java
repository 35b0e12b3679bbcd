/*
 * Turns a start intent into a registered cache map. onHandleIntent runs on the IntentService
 * worker thread and calls read to parse the file's JSON into CacheItems. It then passes the map to
 * AudioCacheService and reports the outcome as a local broadcast whose action ends in the result
 * word. MERGE_AND_DELETE is not acted on here; it is only passed through to the receivers.
 */
package com.mivorio.dev519044.app753594;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache file from the app's files dir into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name labels the worker thread, on which intents are handled one at a time in arrival
        // order.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
        String result;
        try {
            // registerCache runs only after read returns, so a file that fails to parse registers
            // nothing.
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a good read sends the action
        // com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.LOADED.
        final Intent broadcast = new Intent("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev519044.app753594.extra.FILENAME", fileName);
        // This is false when the start intent lacks the flag, so every broadcast carries it.
        broadcast.putExtra("com.mivorio.dev519044.app753594.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the JSON object that AudioCacheSaver.write() writes: one member per key with
     * downloaded, localPath, state and progress. Throws FileNotFoundException when the file is
     * absent.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // The whole file is gathered in memory first, because JSONObject parses complete text.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        }
        // The bytes are decoded as UTF-8, the encoding AudioCacheSaver.write uses.
        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        final AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final JSONObject entry = json.getJSONObject(key);
            final CacheItem item = new CacheItem();
            item.downloaded = entry.getBoolean("downloaded");
            item.localPath = entry.getString("localPath");
            // valueOf takes the exact constant name that write stored with name().
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
