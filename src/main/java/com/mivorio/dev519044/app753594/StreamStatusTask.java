package com.mivorio.dev519044.app753594;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's SHOUTcast v1 page, {@code <scheme://host:port>/7.html},
 * whose body is the line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE. Each run ends with exactly one callback on the main thread, none after cancel.
 */
class StreamStatusTask extends TrackInfoTask<String> {

    /** The reply is not a status line; text is the page. */
    private static final int ERROR_NOT_STATUS = -1;
    /** The page could not be fetched; text is the message. */
    private static final int ERROR_IO = -2;
    /** The server answered with an HTTP error status; text is the page. */
    private static final int ERROR_HTTP_STATUS = -3;

    interface Listener {
        void onStatusLoaded(LoadResult result);

        void onError(String text, int code);
    }

    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private LoadResult result;
    private String errorText;
    private int errorCode;

    StreamStatusTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast servers send the stream itself, not the page, to other user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s each for connecting and for every read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Any status outside 2xx is reported with the error page as text.
            if (code < 200 || code > 299) {
                // getErrorStream may return null. read then gives "".
                errorText = read(connection.getErrorStream());
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            String page = read(connection.getInputStream());
            result = parse(page);
            if (result == null) {
                errorText = page;
                errorCode = ERROR_NOT_STATUS;
            }
        } catch (IOException | RuntimeException e) {
            errorText = String.valueOf(e.getMessage());
            errorCode = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Exactly one of the two callbacks runs. errorText and errorCode are set whenever result
        // is null.
        if (result != null) {
            listener.onStatusLoaded(result);
        } else {
            listener.onError(errorText, errorCode);
        }
    }

    /** The status line of a 7.html page, or null when the page holds none. */
    private static LoadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // Without a body tag the whole page is taken as the line.
        String line = (body.find() ? body.group(1) : page).trim();
        // The song title is last and may itself hold commas.
        String[] fields = line.split(",", 7);
        // Fewer than seven fields means this is not a status line.
        if (fields.length != 7) {
            return null;
        }
        try {
            return new LoadResult(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when a read fails.
            in.close();
        }
    }
}
