/*
 * A playlist track made of fixed identity fields (uri, title, details, type) plus mutable artist,
 * album and year, parcelled in that order. The type string drives the asset, remote and
 * downloadable checks and the AudioStream built from it. Two tracks count as the same on their uri
 * alone.
 */
package fr.evdaro.ayatalkursi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path relative to the playlist folder for an asset, else
 * the address of the remote file or stream; it is also the key of the track in the cache.
 */
public final class AudioItem implements Parcelable {
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // The four constructor arguments are read first, in writeToParcel's order. trackType
            // is not parcelled; the constructor rebuilds it from type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    final String uri;
    final String title;
    final String details;
    final String type;
    String artist;
    String album;
    String year;
    private final AudioStream trackType;

    AudioItem(String uri, String title, String details, String type) {
        this.uri = uri;
        this.title = title;
        this.details = details;
        this.type = type;
        this.trackType = new AudioStream(type);
    }

    /**
     * Placeholder that matches no playlist item.
     */
    static AudioItem empty() {
        // Every field is null, so isSameAs is false between it and any item, including another
        // placeholder.
        return new AudioItem(null, null, null, null);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // The same object, or two nulls, counts as the same. Otherwise only equality of a non-null
        // uri decides, so differences in title or type are ignored.
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isSameAs(AudioItem other) {
        // A null uri on this side never matches anything.
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    public String getUri() {
        return this.uri;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDetails() {
        return this.details;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getYear() {
        return this.year;
    }

    public AudioStream getTrackType() {
        return this.trackType;
    }

    public boolean isAsset() {
        return AudioStream.ASSET.equals(this.type);
    }

    public boolean isRemote() {
        // Both remote files and live streams count as remote, but isDownloadable accepts only
        // "url" items, not streams.
        return AudioStream.URL.equals(this.type) || AudioStream.STREAM.equals(this.type);
    }

    public boolean isDownloadable() {
        return AudioStream.URL.equals(this.type);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.details);
        out.writeString(this.type);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }
}
