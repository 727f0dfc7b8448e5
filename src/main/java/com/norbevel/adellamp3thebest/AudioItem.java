package com.norbevel.adellamp3thebest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (an asset file name, or an http(s) address), its texts
 * and its type. Parcelable, so a screen can keep the track whose info it is fetching.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry the track_types arrays name. */
    public enum TrackType {
        FILE, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "file", "url", "stream" or "playlist"; anything else is read from the path. */
        static TrackType parse(String name, String path) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            if (Playlist.isPlaylistFile(path)) {
                return PLAYLIST;
            }
            return isRemotePath(path) ? URL : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String path;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String path, String title, String description, TrackType type) {
        this.path = path != null ? path : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.FILE;
    }

    /** An item that is the same as no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
    }

    /** An asset's name inside the playlist's folder: "music" and "a.mp3" give "music/a.mp3". */
    static String assetPath(String folder, String path) {
        return (folder != null) && !folder.isEmpty() ? folder + "/" + path : path;
    }

    static boolean isRemotePath(String path) {
        return (path != null) && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /** Same address and type: the same track, whatever its texts. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (other != EMPTY) && (this != EMPTY) && path.equals(other.path) && (type == other.type);
    }

    public boolean isRemote() {
        return isRemotePath(path);
    }

    public boolean isAsset() {
        return !isRemote();
    }

    /** Only remote files can be downloaded to the cache; live streams never end. */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
