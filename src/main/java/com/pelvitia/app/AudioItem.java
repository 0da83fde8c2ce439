package com.pelvitia.app;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset of the app, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Parses a value of the track types array; an unknown or empty one is a remote file. */
        static Type parse(String name) {
            for (Type type : values()) {
                // Matching ignores case and surrounding spaces, and null counts as empty.
                if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    /**
     * This one instance is shared, so a change to its public fields is seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files and streams have an address on the web. */
    public boolean hasWebLink() {
        String lower = uri != null ? uri.toLowerCase() : "";
        // Only http and https count, in any case. An asset never counts, whatever its uri.
        return !isAsset() && (lower.startsWith("http://") || lower.startsWith("https://"));
    }

    /** Only a remote file can be kept in the download cache; a live stream never ends. */
    public boolean isDownloadable() {
        return hasWebLink() && !type.isLiveStream();
    }

    /** Lower-cased, without a trailing slash, so that two spellings of one address compare equal. */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim().toLowerCase();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Tracks compare by address alone; the title and tags may differ. A null item or null
        // address never matches, not even itself.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equals(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year) && ObjectUtils.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        // Equal items have the same uri, so hashing on uri alone keeps equal items hashing alike.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order must match createFromParcel: uri, title, description, type name, then artist,
        // album and year. type must not be null, since its name is written.
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(type.name());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            // Java evaluates the arguments left to right, so uri, title, description and type are
            // read in the order they were written.
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
                    Type.valueOf(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
