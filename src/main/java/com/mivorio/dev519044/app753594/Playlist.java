package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of a screen with a current index and the shuffle and repeat modes. One object is
 * shared by the screen, AudioService and the playlist manager threads.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked (MANUAL) or the current track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * One lock is shared by every playlist, so moves on any two playlists wait for each other.
     */
    private static final Object LOCK = new Object();

    public final String id;
    /** The builder's name, e.g. "Audio270387/playlist_753594_519044_270387". */
    public final String title;
    /** The asset folder of the tracks: the title up to its last '/', or "". */
    public final String folder;
    public String creator;
    public String image;
    public String annotation;
    public String info;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the service last did with this playlist; the screens save its name. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        int slash = (title != null) ? title.lastIndexOf('/') : -1;
        // "Audio270387/playlist_x" gives the folder "Audio270387"; "/x" and "x" give "".
        this.folder = (slash > 0) ? title.substring(0, slash) : "";
        // The list is kept, not copied; PlaylistBuilder hands in its own copy.
        this.items = items;
    }

    public static Object getLock() {
        return LOCK;
    }

    /** True if some entry of the arrays is a remote playlist (type "playlist", an http/https URL). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // files must be at least as long as types; each type belongs to the file at the same
        // index.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST && AudioItem.isUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // The other three arrays must be at least as long as files; entries are matched by index.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.parse(types[i])));
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index, and any index on an empty list, clears the current track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // With no current track, -1 is never reported as current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The item's key in AudioCacheService: its path. */
    public String getItemKey(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.path : null;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null path match an item with a null path; the first match
            // wins.
            if (TextUtils.equals(path, items.get(i).path)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id and title), perhaps another copy of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
    }

    /**
     * Identity only; isSameAs also accepts another copy of the playlist.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the track before the current one; before the first, to the last only under
     * ALL_TRACKS. Returns the new current index, or -1 (index unchanged) when there is none.
     */
    public int previous() {
        synchronized (LOCK) {
            // With no current track (-1) this gives -2, so ALL_TRACKS starts at the last track and
            // other modes return -1.
            int index = currentIndex - 1;
            if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
                // On an empty list this stays -1 and is rejected below.
                index = items.size() - 1;
            }
            if (index < 0) {
                return -1;
            }
            currentIndex = index;
            return index;
        }
    }

    /**
     * Moves to the track that follows the current one. A track that COMPLETED under ONE_TRACK
     * stays current (it plays again); after the last track the list starts over only under
     * ALL_TRACKS. Returns the new current index, or -1 (index unchanged) when no track follows.
     */
    public int next(AdvanceReason reason) {
        synchronized (LOCK) {
            // The index check makes ONE_TRACK with no current track fall through and start at the
            // first track.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                    && isValidIndex(currentIndex)) {
                return currentIndex;
            }
            // From -1 (no current track) this starts at the first track in every mode.
            int index = currentIndex + 1;
            // On an empty list the wrap gives 0, which still fails the check below.
            if (index >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
                index = 0;
            }
            if (!isValidIndex(index)) {
                return -1;
            }
            currentIndex = index;
            return index;
        }
    }

    /** Puts the tracks in a random order; the current track goes first and stays current. */
    public void shuffle() {
        synchronized (LOCK) {
            final AudioItem current = getCurrentItem();
            // The list is shuffled in place, so every holder of this playlist sees the new order.
            Collections.shuffle(items);
            if (current != null) {
                // The current track moves to the front and stays current as index 0; with none,
                // the index stays -1.
                items.remove(current);
                items.add(0, current);
                currentIndex = 0;
            }
        }
    }

    /** Makes a screen's playlist from its four string arrays. */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            final Resources res = context.getResources();
            addItems(items, res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            // A copy, so tracks added to the builder later do not change a playlist already built.
            final Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. Setting state to CANCELLED
     * (from any thread) stops a read or write; the file is then left as it was.
     */
    public static class PlaylistFile {
        public enum StorageState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * volatile so a CANCELLED written by another thread is seen inside the read and write
         * loops.
         */
        public volatile StorageState state = StorageState.IDLE;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasError() {
            return state == StorageState.ERROR;
        }

        public boolean isReading() {
            return state == StorageState.READING;
        }

        public boolean isWriting() {
            return state == StorageState.WRITING;
        }

        /** Throws FileNotFoundException when the file is missing, IOException when it cannot be read. */
        public void read(Context context, String file) throws IOException {
            // Already cancelled: nothing is read and the state stays CANCELLED.
            if (!begin(StorageState.READING)) {
                return;
            }
            try (InputStream in = context.openFileInput(file)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Returns without end(), leaving the state CANCELLED and the earlier playlist
                    // and timestamp in place.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded only once all bytes are in, so a UTF-8 character split across two
                // buffers stays whole.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(string(o, "title"), string(o, "path"),
                            string(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.author = string(o, "author");
                    item.year = string(o, "year");
                    item.album = string(o, "album");
                    items.add(item);
                }
                final Playlist p = new Playlist(string(json, "id"), string(json, "title"), items);
                p.creator = string(json, "creator");
                p.image = string(json, "image");
                p.annotation = string(json, "annotation");
                p.info = string(json, "info");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A file without a timestamp fails as a bad file, as does one with a missing
                // shuffle or repeat mode.
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only after the whole file has parsed; a failure keeps
                // the earlier one.
                playlist = p;
                end(StorageState.DONE);
            } catch (IOException e) {
                end(StorageState.ERROR);
                // Rethrown as is, so a missing file still reaches the caller as
                // FileNotFoundException.
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                end(StorageState.ERROR);
                throw new IOException("Bad playlist file " + file, e);
            }
        }

        /** The playlist read last, or the one given to write; null before either. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String file) throws IOException {
            if (!begin(StorageState.WRITING)) {
                return;
            }
            try {
                final JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    // A cancel here comes before the file is opened, so the file stays untouched.
                    if (isCancelled()) {
                        return;
                    }
                    final AudioItem item = playlist.getItem(i);
                    array.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type.name())
                            .put("author", item.author).put("year", item.year).put("album", item.album));
                }
                final long now = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", now)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("creator", playlist.creator).put("image", playlist.image)
                        .put("annotation", playlist.annotation).put("info", playlist.info)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", array);
                // MODE_PRIVATE replaces the old contents of the file.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Set only after the bytes are written, so a failed write keeps the old timestamp.
                timestamp = now;
                end(StorageState.DONE);
            } catch (IOException e) {
                end(StorageState.ERROR);
                throw e;
            } catch (JSONException e) {
                end(StorageState.ERROR);
                throw new IOException("Cannot write playlist file " + file, e);
            }
        }

        private boolean begin(StorageState next) {
            // A cancel is final: neither begin nor end ever leaves CANCELLED.
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private void end(StorageState next) {
            // A cancel during the work wins over the DONE or ERROR result.
            if (!isCancelled()) {
                state = next;
            }
        }

        /** A string member, null when absent (JSONObject.put drops null values). */
        private static String string(JSONObject o, String name) {
            // isNull is true for an absent member and for JSON null; both read as null, not as
            // "null".
            return o.isNull(name) ? null : o.optString(name);
        }
    }

    /**
     * Makes the expanded playlist: each entry of type "playlist" is replaced by the tracks of the
     * M3U or PLS list fetched from its URL; the other entries stay. build() runs on a worker thread
     * and cancel() may be called from another.
     */
    public static class PlaylistExpander {
        public String creator;
        public String image;
        public String annotation;
        public String info;
        private final String id;
        private final String title;
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * volatile so another thread can ask isPending and isRunning while build() runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            addItems(entries, files, titles, descs, types);
            return this;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops build(), also while it waits for the network. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, as fetch() may set the field to null between the check and
            // the disconnect.
            final HttpURLConnection c = connection;
            if (c != null) {
                // Disconnecting makes a blocked read or header wait fail, so build() ends soon
                // after.
                c.disconnect();
            }
        }

        /**
         * Returns the expanded playlist with this id and title, or null when an entry cannot be
         * fetched or holds no tracks, or when cancelled (isCancelled tells which).
         */
        public Playlist build() {
            // Set first, so isPending turns false even when build() returns at once.
            started = true;
            running = true;
            try {
                final List<AudioItem> items = new ArrayList<>();
                for (AudioItem entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        // An entry whose list yields no tracks fails the whole build instead of
                        // being skipped.
                        final int count = items.size();
                        parse(fetch(entry.path), entry, items);
                        if (items.size() == count) {
                            throw new IOException("No tracks in " + entry.path);
                        }
                    } else {
                        // Entries of other types go in as the same objects.
                        items.add(entry);
                    }
                }
                // Catches a cancel during the last fetch, whose read loop may have stopped with
                // partial text.
                if (cancelled) {
                    return null;
                }
                final Playlist playlist = new Playlist(id, title, items);
                playlist.creator = creator;
                playlist.image = image;
                playlist.annotation = annotation;
                playlist.info = info;
                return playlist;
            } catch (IOException e) {
                // Once cancelled, failures are expected, so they are not printed.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } catch (RuntimeException e) {
                // cancel() disconnecting while the connection reads its headers can end that way
                if (!cancelled) {
                    throw e;
                }
                return null;
            } finally {
                // running turns false on every exit, a thrown exception included.
                running = false;
            }
        }

        private String fetch(String url) throws IOException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Stored before the cancelled check: a cancel before this line is caught by the check,
            // one after it disconnects this connection.
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                final int code = c.getResponseCode();
                // Only 2xx codes are read; others, e.g. 404, give an IOException and build()
                // returns null.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    final byte[] buffer = new byte[8192];
                    // Stops reading on cancel; the partial text is still returned.
                    for (int n; (n = in.read(buffer)) != -1 && !cancelled; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // Decoded as UTF-8 whatever charset the server names.
                return bytes.toString("UTF-8");
            } finally {
                // Cleared before the disconnect so cancel() no longer reaches a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * PLS ("[playlist]" first, FileN/TitleN/LengthN) or else M3U (URL lines, optional
         * "#EXTINF:length,title" before each). Relative URLs resolve against the list's URL.
         */
        private static void parse(String text, AudioItem entry, List<AudioItem> items) throws IOException {
            final String[] lines = text.split("\r?\n");
            // Leading blanks and letter case are ignored: " [Playlist]" counts as PLS.
            if (text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]")) {
                final Map<String, String> keys = new HashMap<>();
                for (String line : lines) {
                    final int eq = line.indexOf('=');
                    if (eq > 0) {
                        // Keys are lower-cased, so File1 and file1 match; a later duplicate key
                        // wins, and a line with nothing before '=' is skipped.
                        keys.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
                    }
                }
                // Numbering must start at 1 with no gap: File1, File2, File4 gives two tracks.
                for (int n = 1; keys.containsKey("file" + n); n++) {
                    add(items, entry, keys.get("file" + n), keys.get("title" + n), keys.get("length" + n));
                }
            } else {
                String title = null;
                String length = null;
                for (String raw : lines) {
                    final String line = raw.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:"; "#EXTINF:-1,Radio One" gives length "-1"
                        // and title "Radio One".
                        length = line.substring(8, (comma < 0) ? line.length() : comma).trim();
                        // Without a comma the title is null, so the entry's title is used.
                        title = (comma < 0) ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        add(items, entry, line, title, length);
                        // The #EXTINF values apply only to the URL line right after them.
                        title = null;
                        length = null;
                    }
                }
            }
        }

        /** A track is a file when its length is a positive number of seconds, else a live stream. */
        private static void add(List<AudioItem> items, AudioItem entry, String file, String title, String length)
                throws IOException {
            // "180" and "007" count as files; "0", "-1", "12.5" or no length count as streams.
            final boolean isFile = length != null && length.matches("0*[1-9][0-9]*");
            items.add(new AudioItem((title != null && !title.isEmpty()) ? title : entry.title,
                    new URL(new URL(entry.path), file).toString(), entry.description,
                    isFile ? AudioItem.Type.AUDIO : AudioItem.Type.STREAM));
        }
    }
}
