/*
 * An IntentService downloads one URI per queued intent to a path and reports each stage as a local
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED), each carrying the request's
 * extras. onHandleIntent runs on the worker thread and calls downloadFile, which holds a Wi-Fi
 * lock while HttpDownloader.download writes the file and calls back through ProgressReporter.
 * CANCEL intents are caught in onStartCommand on the main thread, outside the queue. A matching
 * CANCEL sets the volatile cancelled flag here and on the current reporter, whose onProgress hands
 * that flag back to HttpDownloader. The uri and timestamp fields hold the request in progress so a
 * cancel can be matched against it.
 */
package com.mivorio.dev519044.app753594;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Request time of the download in progress; 0 when the intent gave none, which turns off the
     * cancel's age check.
     */
    private volatile long timestamp;
    private volatile String uri;
    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside this process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and kept after it ends; null until the first download starts.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copies all extras of the request first, so FROM_URI set after it wins over the request's own
     * value.
     */
    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the caught exception or a string resource and may be null.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker keeps running the current intent after this, so the flag makes it report
        // CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The instance serves queued intents one after another, so a cancel meant for the previous
        // request must not carry over.
        cancelled = false;
        uri = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev519044.app753594.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.mivorio.dev519044.app753594.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev519044.app753594.extra.OVERWRITE", true);

        if (uri != null && toPath != null) {
            File file = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                    intent);
            // Cancellation wins even when a file came back. A null file without cancellation means
            // downloadFile already sent ERROR.
            if (cancelled) {
                sendCancelledBroadcast(uri, intent);
            } else {
                if (file != null) {
                    sendDownloadedBroadcast(uri, file.getAbsolutePath(), intent);
                }
            }
        } else {
            sendErrorBroadcast(uri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the target file on success or when an existing file is kept. It returns null after
     * an IOException, having sent ERROR, or on null arguments.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            // The filename comes from the source URI's last segment; a null result stops the
            // download with an exception instead of an error broadcast.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // Keeps the existing file without a DOWNLOADING broadcast; the caller still reports it as
        // DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        // Keeps Wi-Fi from sleeping during the transfer; not reference counted, so the single
        // release below frees it.
        WifiManager.WifiLock wifiLock =
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be taken is logged and the download goes on without it.
                    e.printStackTrace();
                }
            }

            final String filePath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent);
            }
            intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev519044.app753594.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);
            // Stored in the field before the transfer so a cancel arriving mid-download reaches
            // this reporter.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Checks isHeld because acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev519044.app753594.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev519044.app753594.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev519044.app753594.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it.
                boolean timestampCheckPass = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null FROM_URI cancels whatever runs, skipping the age check. Otherwise the URI
                // must be non-empty, equal and pass the check: current 100, cancel 90 fails;
                // cancel 100 or 0 passes.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.uri) && timestampCheckPass) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Stopping with no start id ends the service even if other intents are still
                    // queued.
                    stopSelf();
                }
                // A cancel is not queued: the worker would take it for a download without TO_PATH.
                return START_NOT_STICKY;
            }
        }
        // Every other intent is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the total size reported by HttpDownloader and turns progress callbacks into PROGRESS
     * broadcasts until cancelled.
     */
    private final class ProgressReporter implements HttpDownloader.DownloadCallback {

        private String uri;
        private Intent originalIntent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressReporter(String uri, Intent intent) {
            this.uri = uri;
            this.originalIntent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, never below 2097152 bytes. For example, 100000000 gives
            // 5000000, and 10000000 gives 2097152. A total of 0, before setTotalBytes, also gives
            // 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is sent after a cancel; the flag is returned either way.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(uri, progressBytes, totalBytes,
                        originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Total is whatever setTotalBytes last stored, 0 if never called.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev519044.app753594.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev519044.app753594.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev519044.app753594.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
