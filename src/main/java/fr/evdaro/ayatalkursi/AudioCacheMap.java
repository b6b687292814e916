/*
 * Holds one cache entry per track URI (path, downloaded flag, status, progress) and implements
 * PendingTask's cache operations over them. Reads go through getItem, which hands back a default
 * entry for an unknown URI without storing it. Every setter goes through item, which creates and
 * stores the entry. Status changes are forwarded to the listener given to setListener. The whole
 * map flattens to a parcel as a count followed by one record per entry, the form AudioCacheSaver
 * writes to disk and AudioCacheLoader reads back.
 */
package fr.evdaro.ayatalkursi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory, keyed by track URI. The listener does not travel in the parcel.
 */
public final class AudioCacheMap implements PendingTask, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // Each record is stored through item, and the reads must follow writeToParcel's order:
            // key, path, downloaded as 0 or 1, status name, progress.
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
                // constant.
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCacheListener listener;

    /**
     * Get-or-create: unlike getItem, this stores a new default entry, so setting any field makes
     * the URI known to isKnown.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).isCached();
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        item(uri).status = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** Android points java.io.tmpdir at the app's cache directory. */
    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public String createPath(String uri) {
        return new File(getCacheDirPath(), getFileName(uri)).getPath();
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setItem(String uri, int current, CacheStatus status) {
        // Progress is stored before setStatus, so a listener that reads the entry on the status
        // change already sees the new progress.
        item(uri).progress = current;
        setStatus(uri, status);
    }

    @Override
    public boolean isKnown(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public void setProgress(String uri, int current) {
        item(uri).progress = current;
    }

    /** The name of the cache file for a URI. */
    @Override
    public String getFileName(String name) {
        // The hex form of String.hashCode. For example, a hash of 255 gives "ff", and a negative
        // hash gives eight hex digits because toHexString treats it as unsigned.
        return Integer.toHexString(name.hashCode());
    }

    @Override
    public void setListener(AudioCacheListener aListener) {
        listener = aListener;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a fresh default entry, not downloaded and with status NONE. It is
        // not stored, so isKnown stays false for that URI.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so createFromParcel knows how many records to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
        }
    }
}
