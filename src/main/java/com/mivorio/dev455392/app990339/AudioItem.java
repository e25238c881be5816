package com.mivorio.dev455392.app990339;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the url is the file name inside the playlist's folder;
 * otherwise it is the address the player streams from.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source a track is. Lower-cased, the names are the track types of the playlists'
     * resource arrays (R.array.*_track_types).
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    public AudioItem(String url, String title, String description, String artist, String album, String year, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The placeholder that stands for "no track": it is the same as no playlist item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", null, null, null, Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Played from an address on the network: a remote file or a live stream. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** A remote file that can be downloaded whole; a live stream never ends, so it is not. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
