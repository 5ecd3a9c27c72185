package com.mivorio.dev665279.app978709;

import android.os.Parcel;
import android.os.Parcelable;

/** One entry of a playlist: a stream, a bundled asset, a remote file or a remote playlist. */
public class AudioItem implements Parcelable {

    /** The names are those of the track-types string arrays. */
    public enum Type {
        LIVE_STREAM, ASSET, REMOTE_FILE, M3U_PLAYLIST, PLS_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A remote playlist, which expansion replaces by the entries it lists. */
        public boolean isPlaylist() {
            return this == M3U_PLAYLIST || this == PLS_PLAYLIST;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && a.type == b.type && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE && hasShareableUri();
    }

    /** The uri then names a file under the playlist's folder in the app's assets. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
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
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
