package com.mivorio.dev519044.app753594;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The path is an asset name (relative to the playlist folder), an
 * absolute file path, or an http/https URL; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /** The track types of the screens' track_types arrays: "audio", "stream" and "playlist". */
    public enum Type {
        /** A file: an asset, a local file or a URL of a file. */
        AUDIO,
        /** A live stream. */
        STREAM,
        /** A remote M3U or PLS playlist, replaced by its tracks when the playlist is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            // Ignores case and surrounding spaces: " Stream " gives STREAM; an unknown name throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * One shared instance; its fields are public, so a change to it is seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String path;
    public String author = "";
    public String year = "";
    public String album = "";
    public String description;
    public Type type;

    AudioItem(String title, String path, String description, Type type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for two nulls; otherwise only the paths are compared, not title or type.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(path, other.path);
    }

    public boolean isUrl() {
        return isUrl(path);
    }

    static boolean isUrl(String path) {
        // Throws NullPointerException when path is null.
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Neither a URL nor an absolute or scheme path: the name of a file bundled in the assets. */
    public boolean isAsset() {
        // "music/a.mp3" is an asset; "/sdcard/a.mp3" and any path with a colon, such as a URL, are
        // not.
        return !path.isEmpty() && !path.startsWith("/") && !path.contains(":");
    }

    public boolean isDownloadable() {
        return isUrl() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(path);
        out.writeString(author);
        out.writeString(year);
        out.writeString(album);
        out.writeString(description);
        // Written by name; createFromParcel reads the fields back in exactly this order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String path = in.readString();
            String author = in.readString();
            String year = in.readString();
            String album = in.readString();
            // Arguments are evaluated left to right, so the description is read before the type,
            // matching the write order.
            AudioItem item = new AudioItem(title, path, in.readString(), Type.valueOf(in.readString()));
            item.author = author;
            item.year = year;
            item.album = album;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
