package com.mivorio.dev413647.app930516;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the track-types arrays ("asset", "remote", "stream", "playlist").
     */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a server. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** A playlist file in the assets, expanded into the tracks it lists. */
        PLAYLIST;

        static Type of(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == PLAYLIST;
        }
    }

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String uri;
    public final String description;
    public final Type type;

    AudioItem(String title, String artist, String album, String year, String uri, String description, Type type) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    AudioItem(String title, String uri, String description, Type type) {
        this(title, "", "", "", uri, description, type);
    }

    /** An item that stands for no track; it matches no real track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** True when both are null or a matches b. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == b || a != null && a.matches(b);
    }

    /** True when other is the same track: same uri, title and type. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /** A remote file or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is an http or https URL that can be downloaded. */
    public boolean isDownloadable() {
        String s = uri != null ? uri.toLowerCase(Locale.ROOT) : "";
        return s.startsWith("http://") || s.startsWith("https://");
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
