/*
 * Runs a service that keeps an in-memory map of audio items keyed by source URI and binds it to a
 * named cache file, with a static registry mapping file names to maps. The service starts
 * downloader, saver, loader and updater services by intent and learns their outcomes through four
 * local broadcast receivers, then re-broadcasts its own actions locally. A counter of active
 * downloads keeps the service in the foreground; when it reaches zero, the current map is saved if
 * it changed and the notification is removed. The savingFileName and loadingFileName fields let
 * one save and one load per name run at a time, and lastUpdateTime against lastSaveTime decides
 * whether a save is needed.
 */
package com.mivorio.dev519044.app753594;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio file cache.
 */

public class AudioCacheService extends Service implements CacheCallback {

    /**
     * Static, so maps outlive any one service instance. It is created lazily as a
     * ConcurrentHashMap by registerCache and stays null until the first registration, so getCache
     * returns null before that.
     */
    static private Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    // notification manager
    private NotificationManager notificationManager = null;
    // reusable notification builder
    private NotificationCompat.Builder notificationBuilder = null;
    // download broadcast receiver
    private FileDownloaderReceiver downloaderReceiver = null;
    // saver broadcast receiver
    private AudioCacheSaverReceiver saverReceiver = null;
    // loader broadcast receiver
    private AudioCacheLoaderReceiver loaderReceiver = null;
    // updater broadcast receiver
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    // cache
    private String currentFileName = "";
    // saving
    private String savingFileName = null;
    /**
     * Compared with lastUpdateTime by hasUnsavedChanges. Both start at -1, so a fresh service
     * reports no unsaved changes until a status change or a load stamps lastUpdateTime.
     */
    private long lastSaveTime = -1;
    // loading
    private String loadingFileName = null;
    /**
     * Cleared when that file is loaded; each saver outcome loads it first when it is non-empty, so
     * a load can wait for a running save.
     */
    private String pendingFileName = "";
    // progress
    private long lastUpdateTime = -1;
    // status listener
    private StatusListener statusListener = null;
    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. Every removal sets
     * the field back to null once the set is empty, so isPending and addPendingDownload must
     * handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only in downloadFile and lowered by each counted outcome. It is clamped at zero on
     * the way down, so extra outcomes cannot push it negative, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads = 0;

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra: a merge load folds
     * another file's map into the current one and then removes that file, and a plain load adopts
     * the map of the file that is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete) {

                        boolean found = false;
                        // A merge applies only to a file other than the current one; a merge
                        // LOADED for the current name leaves found false and sends nothing.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Only a map that is already present in the registry under the loaded
                            // name is merged; when none is registered, nothing happens and no
                            // LOADED is broadcast.
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheListener;
                                    // The current map is passed to the loaded map's merge, and the
                                    // loaded map then becomes the current one, keeping the
                                    // listeners attached just above.
                                    if (map != cache && cache != null)
                                        map.merge(cache);
                                    cache = map;
                                    // The merged map is registered under the current file name,
                                    // not the loaded one, so later saves of the current file
                                    // include the merged entries.
                                    registerCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its outcome
                                // is ignored by the empty callback.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public void onDelete(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marking the name makes loadAndMergeFile skip it from now on, so
                                // each such file is merged at most once.
                                markNotFound(AudioCacheService.this, fileName);
                                // Drops the registry entry for the merged name, since its contents
                                // now live under the current name.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                found = true;
                            }
                        }
                        if (found) {
                            // Stamping the update time makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged map.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is accepted only while its file is still current; a result
                        // for a file that was switched away from is dropped, and loadingFileName
                        // keeps that name.
                        if (fileName.equals(currentFileName)) {
                            // switchToFile merges the in-memory map into the registered one. If
                            // nothing is registered, it creates an empty map and calls loadFile,
                            // which returns at once because loadingFileName still equals this
                            // name.
                            switchToFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only after switchToFile, so the loadFile guard described
                            // above holds during that call.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
                // A cancel is reported only for the file this service is currently loading;
                // cancels for other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge load is only marked, so loadAndMergeFile never
                // requests it again; no error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported. Only a failure of the file being
                // loaded produces the generic ERROR broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Stores "notfound_" plus the file name as true in the private preferences file
     * "AudioCacheService", the same key that loadAndMergeFile reads. A null or empty name is
     * ignored, and apply writes asynchronously. It is static so that inner receivers can pass the
     * outer service as context.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_"+fileName,true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Handles saver results only for savingFileName. Clearing that field lets startSaver run again
     * for the same name, and each outcome then starts the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev519044.app753594.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime. For example, an update at 1000
                    // and a save at 1500 make hasUnsavedChanges false until the next change, while
                    // a cancelled or failed save leaves the changes marked unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to a cache file other than the current one. The downloaded broadcast is sent
     * whether or not the key was pending, but only a pending key lowers the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev519044.app753594.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent that has already been cancelled throws
                                // CanceledException, which is ignored, so nothing is played in
                                // that case.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key,path);
                        // With two active downloads, the first outcome leaves one and keeps the
                        // foreground notification. The second brings the count to zero, saves the
                        // current map if it changed, and removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key,path);
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. It turns each per-item delete outcome
     * into a DELETED broadcast, or into an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key,path);
            else
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * The initial map. onCreate replaces it only when it is null or the EMPTY map, and otherwise
     * attaches the status listener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map. Every item state change stamps lastUpdateTime, which marks the
     * map unsaved, broadcasts STATUS_CHANGE, and is forwarded to statusListener when one is set.
     */
    private CacheCallback.StatusListener cacheListener = new CacheCallback.StatusListener() {
        public void onStatusChanged(String key, CacheItem.CacheState itemState) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatus(key, itemState);
            if (statusListener != null)
                statusListener.onStatusChanged(key,itemState);
        }
    };

    /**
     * Download file broadcast receiver class.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each event names the cache file its download was started for. Events for the current
         * file are always handled, while those for another file are handled against the current
         * map only when that map already marks the URI as downloaded.
         */
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.AUDIO_CACHE_FILENAME");
            final boolean current = (fileName != null && fileName.equals(currentFileName));
            if ("com.mivorio.dev519044.app753594.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (current || cache.isDownloaded(fromURI)) {
                        String path = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.TO_PATH");
                        // update state
                        cache.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URI as pending makes isPending true for it, so its later
                        // outcome is counted against activeDownloads.
                        addPendingDownload(fromURI);
                        //broadcast
                        broadcastDownloading(fromURI, path);
                    }
                }
            }
            if ("com.mivorio.dev519044.app753594.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (current || cache.isDownloaded(fromURI)) {
                        String path = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.TO_PATH");
                        // add to cache
                        cache.setDownloaded(fromURI, true);
                        // update state
                        cache.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                        // autoplay if requested
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        //broadcast
                        boolean wasActive = (current || isPending(fromURI));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromURI, path);
                        if (wasActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is recorded in that file by
                    // AudioCacheUpdater. All extras of the incoming intent are copied first, then
                    // file name, key and path are set explicitly, and the result returns through
                    // the updater receiver.
                    if (!current) {
                        String path = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                            fromURI != null && !fromURI.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            final Intent saverIntent = new Intent("com.mivorio.dev519044.app753594.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                saverIntent.putExtras(intent.getExtras());
                            saverIntent.putExtra("com.mivorio.dev519044.app753594.extra.AUDIO_CACHE_FILENAME", fileName);
                            saverIntent.putExtra("com.mivorio.dev519044.app753594.extra.KEY", fromURI);
                            saverIntent.putExtra("com.mivorio.dev519044.app753594.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (current || cache.isDownloaded(fromURI)) {
                        // Both values default to 0 when the extras are absent.
                        long progress = intent.getLongExtra("com.mivorio.dev519044.app753594.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev519044.app753594.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.TO_PATH");
                        // Shows the last path segment, trying '/' before '\'. For example
                        // "/sdcard/audio/a.mp3" gives "a.mp3", a path with no separator is shown
                        // whole, and a null path gives an empty text.
                        String name = "";
                        if (path != null) {
                            name = path;
                            int nPos = name.lastIndexOf('/');
                            if (nPos < 0)
                                nPos = name.lastIndexOf('\\');
                            if (nPos >= 0)
                                name = name.substring(nPos + 1);
                        }
                        // The shared builder is reused, and the id matches the one passed to
                        // startForeground, so each update replaces the foreground notification.
                        // The int casts keep only the low 32 bits of sizes above
                        // Integer.MAX_VALUE.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total,(int)progress,false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (current || cache.isDownloaded(fromURI)) {
                        // update state
                        cache.setState(fromURI, CacheItem.CacheState.CANCELLED);
                        boolean wasActive = (current || isPending(fromURI));
                        if (wasActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev519044.app753594.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (current || cache.isDownloaded(fromURI)) {
                        // update state
                        cache.setState(fromURI, CacheItem.CacheState.ERROR);
                        // broadcast
                        String errorMessage = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev519044.app753594.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        boolean wasActive = (current || isPending(fromURI));
                        if (wasActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty or null names are ignored, and a null map removes the entry. The registry is created
     * on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(fileName,map);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, and for names that are not
     * registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap foundMap = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                foundMap = cacheMaps.get(fileName);
        }
        return foundMap;
    }

    /*
    Helpers
     */

    private void broadcastStatus(String key, CacheItem.CacheState itemState) {
        // Each helper sends a local broadcast with CATEGORY_DEFAULT, as do the filters this
        // service registers. STATUS carries the enum name, for example "DOWNLOADED", and FILE
        // carries the item key.
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.STATUS", itemState.name());
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile when the key's file already exists and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the map delete listener and the deleteFile callback.
     */
    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for current-file downloads and for updater results alike, with the URI and local path.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * FILE is empty, so listeners learn of a failure but not which item failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the key in FILE, while the downloader error path puts
     * its message in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancels, with the cache file name.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, an update at 2000 and a save at 1500 give true; when both are still -1, it
     * gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running. The map
     * is registered under the name before the saver starts, and savingFileName is set first so
     * duplicate requests are refused until the saver receiver clears it.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (map == null)
            return;
        if (fileName.equals(savingFileName))
            return;
        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(fileName, map);
        saverIntent.putExtra("com.mivorio.dev519044.app753594.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(AudioCacheService.this,saverIntent);
    }


    /**
     * Saves only the current map under currentFileName, and only when it changed since the last
     * successful save.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {

            long startTime = System.currentTimeMillis();

            startSaver(currentFileName,cache);
        }
    }

    /**
     * Built once and reused on the "audio_cache" channel that onCreate creates on Android O and
     * later. It is ongoing and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // public interface

    public final void updateProgress(String key, int progress) {
        // The public methods from here to isDownloaded act on the current map. The map is null
        // only after onDestroy, and these methods then do nothing or return their defaults.
        if (cache != null) {
            cache.setProgress(key,progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState itemState) {
        if (cache != null) {
            cache.setState(key,itemState);
        }
    }

    /**
     * Backed by an ArraySet, so adding a key twice keeps one entry; the set is recreated after it
     * was nulled on becoming empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Handles a null set and a null key by returning false.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final void setItemFlag(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key,downloaded);
        }
    }

    /**
     * Falls back to CacheItem.emptyItem() when there is no current map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.emptyItem();
    }

    public final boolean isDownloaded(String key) {
        if (cache != null)
            return cache.isDownloaded(key);
        return false;
    }

    public final boolean isInCache(String key) {
        if (cache != null)
            return cache.isInCache(key);
        return false;
    }

    /**
     * Gives an empty path when there is no current map.
     */
    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        return "";
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean download(String key) {
        return downloadFile(key,false,false,null);
    }

    /**
     * Returns true when the key is already pending, when its cached file still exists, or when a
     * download was started. It returns false for an empty key, a missing map, or storage that is
     * not writable.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(key))
            return true;

        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (!overwrite) {
                    // Without overwrite, an entry whose file still exists is reused and marked
                    // READY. If the file has vanished, the method goes on to download it again.
                    if (cache.isInCache(key)) {
                        String path = cache.getFilePath(key);
                        File fileSaved = new File(path);
                        if (fileSaved.exists()) {
                            cache.setState(key,CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(key,path);
                            // Autoplay fires at once for a file that is already cached, since no
                            // download event will follow.
                            if (autoplay && autoplayIntent != null) try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                            return true;
                        }
                    }
                }
                if (ExternalStorage.isWritable()) {
                    // set them in cache
                    cache.setState(key,CacheItem.CacheState.QUEUED);
                    File cacheDirectory = new File(cache.getDirectory());
                    // mkdirs returns false without effect when the directory already exists; its
                    // result is not checked.
                    cacheDirectory.mkdirs();
                    // The path generated for the key is stored in the map, so getFilePath and the
                    // TO_PATH extra below agree.
                    String path = cache.createFilePath(key);
                    cache.setFilePath(key,path);
                    Intent fileIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    fileIntent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", key);
                    fileIntent.putExtra("com.mivorio.dev519044.app753594.extra.TO_PATH", cache.getFilePath(key));
                    fileIntent.putExtra("com.mivorio.dev519044.app753594.extra.ACCEPT_HEADER", "audio/*");
                    fileIntent.putExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY", autoplay);
                    // Stamps the file that is current at the start, so the downloader receiver can
                    // tell whether its results still belong to the current map after a switch.
                    fileIntent.putExtra("com.mivorio.dev519044.app753594.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    fileIntent.putExtra("com.mivorio.dev519044.app753594.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        fileIntent.putExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The overwrite parameter only decides the in-cache check above; the
                    // downloader is always told not to overwrite.
                    fileIntent.putExtra("com.mivorio.dev519044.app753594.extra.OVERWRITE", false);
                    java.util.ArrayList<String> notAllowed = new java.util.ArrayList<>();
                    notAllowed.add("text/html");
                    fileIntent.putStringArrayListExtra("com.mivorio.dev519044.app753594.extra.UNACCEPTABLE_MIME_TYPES", notAllowed);
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The counter is raised and the service is put in the foreground only for a
                    // download that starts. Every result that is counted later decrements it again.
                    ++activeDownloads;
                    // Uses the same notification id as the progress updates, so they replace this
                    // notification.
                    startForeground(R.id.audio_download_notification,notification);
                    startService(fileIntent);
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a cancel to the downloader only while the item is QUEUED or DOWNLOADING, and otherwise
     * does nothing. The counter is lowered later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState state = cache.getState(key);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev519044.app753594.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev519044.app753594.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev519044.app753594.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the key is in the cache, even when its path is empty or the delete is
     * still running. It returns false for an empty key, a missing map, storage that is not
     * writable, or a key that is not cached.
     */
    public final boolean deleteFile(String key) {
        if (cache == null || key == null || key.length() <= 0)
            return false;
        if (!ExternalStorage.isWritable())
            return false;
        if (cache.isInCache(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                // The map is captured so that the asynchronous callback updates the map that was
                // current at the call, even after a file switch.
                final AudioCacheMap map = cache;
                final File file = new File(path);
                if (file.exists()) {
                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        public void onDelete(boolean deleted) {
                            if (deleted) {
                                map.setDownloaded(key, false);
                                map.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cache.setDownloaded(key,false);
                    cache.setState(key,CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The name must not be null, because length is read first. Marked names and the current file
     * are skipped, and the loader is started in merge mode, whose results the loader receiver's
     * merge branch handles. loadingFileName is left unchanged, so a merge load can run beside a
     * plain load.
     */
    public final void loadAndMergeFile(String fileName) {
        if (fileName.length() <= 0)
            return;
        final boolean isMarked = (fileName.length() > 0) ? getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_"+fileName,false) : false;
        if (isMarked)
            return;
        if (fileName.equals(currentFileName))
            return;
        final Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev519044.app753594.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.mivorio.dev519044.app753594.extra.MERGE_AND_DELETE",true);
        startService(loaderIntent);
    }

    /**
     * Refuses a second load of the name being loaded. A different name replaces loadingFileName,
     * so later cancel or error results for the older name no longer match and are ignored.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            return;
        final Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev519044.app753594.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * The name must not be null. With a current file, its map is registered and saved before
     * switching without a merge. With no current file yet, the switch merges the in-memory map, so
     * items added before any file was chosen are kept.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, cache);
                    saveFile(currentFileName);
                } else {
                    switchToFile(fileName, true);
                    return;
                }
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * For example, with current "a", saving "b" uses the map registered for "b" and does nothing
     * if there is none; saving "a", or saving while no file is current, uses the current map.
     */
    private void saveFile(String fileName) {
        // Another file than the current one is saved from its own registered map, if there is one.
        startSaver(fileName,currentFileName.length() > 0 && !currentFileName.equals(fileName) ? getCache(fileName) : cache);
    }

    /**
     * A registered map is adopted with this service's listeners and, if asked, merged with the
     * current map. Otherwise an empty map is registered and its file is loaded, and when that load
     * arrives while the name is still current, the loader receiver calls this method again with a
     * merge. The current name is set last.
     */
    private void switchToFile(String fileName, boolean mergeCurrent) {
        AudioCacheMap map = getCache(fileName);
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = cacheListener;
            if (mergeCurrent && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        } else {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheListener;
            registerCache(fileName, cache);
            loadFile(fileName);
        }
        currentFileName = fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receiver registrations below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require a channel for the foreground notification. It has low
        // importance, is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for the notification
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheListener;

        // download broadcast receiver
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev519044.app753594.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // saver broadcast receiver
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev519044.app753594.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev519044.app753594.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev519044.app753594.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset from null to empty, so no save counts as running and the equals checks
                // against it are simple.
                savingFileName = "";
            }
        }

        // loader broadcast receiver
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev519044.app753594.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise reset, so no load counts as running.
                loadingFileName = "";
            }
        }

        // updater broadcast receiver
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev519044.app753594.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev519044.app753594.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev519044.app753594.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no outcome arrives during teardown. The current map is
     * then saved if it changed, and listeners are detached from every registered map that points
     * at this instance, because the static registry keeps the maps alive after the service.
     */
    @Override
    public void onDestroy() {

        // unregister download receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // unregister saver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        // unregister loader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // unregister updater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Only maps that still use this instance's listener are detached; maps holding other
        // listeners keep them.
        if (cacheMaps != null)
            for (AudioCacheMap map : cacheMaps.values())
                if (map.statusListener == cacheListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only ensure the service is running. For SAVE_CACHE and LOAD_CACHE, a
        // missing name falls back to the current file; if there is none, the name stays empty and
        // startSaver or loadFile return without doing anything.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev519044.app753594.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev519044.app753594.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.ONLY_IF_CHANGED", false);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save runs only when hasUnsavedChanges is true; without it,
            // the save always runs.
            final boolean shouldSave = onlyIfChanged ? hasUnsavedChanges() : true;
            if (shouldSave)
                saveFile(fileName);
        } else if (action.equals("com.mivorio.dev519044.app753594.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // A plain load that finishes is applied only while its name is still the current file.
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev519044.app753594.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev519044.app753594.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev519044.app753594.extra.AUTOPLAY_INTENT");
            // Takes the same path as the public downloadFile, including its pending and in-cache
            // checks.
            downloadFile(uri,overwrite,autoplay,autoplayIntent);
        } else if (action.equals("com.mivorio.dev519044.app753594.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
            deleteFile(key);
        }

        // The service is not restarted after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
