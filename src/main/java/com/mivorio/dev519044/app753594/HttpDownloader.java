/*
 * Streams an HTTP response body into a file while the callback learns the expected length, sets
 * how many bytes pass between progress reports and may stop the transfer. Status and content type
 * are checked before the file is opened, so a rejected response leaves it untouched.
 */
package com.mivorio.dev519044.app753594;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL into a file, reporting progress every chunk to a DownloadCallback. */
public final class HttpDownloader {

    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Throws IOException for a non-2xx status or an unacceptable content type; a download stopped
     * by the callback deletes the partial file and returns normally.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the code sends the request, so the Accept header must be set before this
            // call.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped, so "audio/mpeg; charset=x" is checked as "audio/mpeg";
                // the match is case-sensitive.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // This is -1 when the server gives no length.
            cb.setTotalBytes(connection.getContentLengthLong());
            int chunkSize = cb.getChunkSize();
            byte[] buffer = new byte[65536];
            long total = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // With a chunk size of 100000 and full 65536-byte reads, nothing is reported
                    // after the first read; after the second, 131072 is reported. A chunk size of
                    // zero or less reports after every read.
                    if (total - reported >= chunkSize) {
                        reported = total;
                        stopped = cb.onProgress(total);
                    }
                }
                // Reports the tail beyond the last report; an empty body is never reported.
                if (!stopped && total > reported) {
                    stopped = cb.onProgress(total);
                }
            }
            // Runs after both streams are closed.
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
