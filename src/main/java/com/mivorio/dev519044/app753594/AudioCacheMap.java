package com.mivorio.dev519044.app753594;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by key. Maps are shared between the service and the
 * loader, saver and updater threads, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Called only when the map itself deletes a file; this map never does.
    DeleteListener deleteListener;
    CacheCallback.StatusListener statusListener;
    // filled by AudioCacheLoader before the map is shared; read by AudioCacheSaver holding the map's lock
    final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the other map's entries into this one; they replace entries with the same key.
     */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                final CacheItem item = new CacheItem();
                item.downloaded = e.getValue().downloaded;
                item.localPath = e.getValue().localPath;
                item.state = e.getValue().state;
                item.progress = e.getValue().progress;
                copies.put(e.getKey(), item);
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /**
     * Creates the entry if absent. The status listener is called outside the lock.
     */
    public void setState(String key, CacheItem.CacheState state) {
        final CacheCallback.StatusListener listener;
        synchronized (this) {
            entry(key).state = state;
            listener = statusListener;
        }
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.emptyItem();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).localPath;
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).localPath = path;
    }

    /**
     * A file in getDirectory() named after the URL's last segment, prefixed with the key's hash so
     * that equal names from different URLs do not meet.
     */
    public String createFilePath(String key) {
        final String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }
}
