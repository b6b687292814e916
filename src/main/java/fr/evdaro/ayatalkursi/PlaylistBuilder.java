package fr.evdaro.ayatalkursi;

import android.content.Context;
import android.content.res.Resources;

/**
 * Builds a Playlist in one chain. The asset folder is also the list's id, and its name unless one
 * is given, so a rebuilt list is the same playlist as the one it replaces.
 */
public final class PlaylistBuilder {
    private final Playlist playlist = new Playlist();
    /** Set from the main thread by cancel while build runs on a worker thread. */
    private volatile TaskState state = TaskState.PENDING;

    /**
     * The context is not kept; id, name and folder come from setFolder.
     */
    public PlaylistBuilder(Context context) {
    }

    /**
     * The id doubles as the folder.
     */
    public PlaylistBuilder(String id, String name) {
        this.playlist.id = id;
        this.playlist.name = name;
        this.playlist.folder = id;
    }

    public PlaylistBuilder setFolder(String folder) {
        this.playlist.folder = folder;
        // An id or name set earlier is kept; the folder fills only what is missing.
        if (this.playlist.id == null) {
            this.playlist.id = folder;
        }
        if (this.playlist.name == null) {
            this.playlist.name = folder;
        }
        return this;
    }

    public PlaylistBuilder setLoadMode(LoadMode loadMode) {
        this.playlist.loadMode = loadMode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlist.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.playlist.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setOwner(String owner) {
        this.playlist.owner = owner;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.playlist.description = description;
        return this;
    }

    public PlaylistBuilder setArtwork(String artwork) {
        this.playlist.artwork = artwork;
        return this;
    }

    public PlaylistBuilder setCategory(String category) {
        this.playlist.category = category;
        return this;
    }

    public PlaylistBuilder setLanguage(String language) {
        this.playlist.language = language;
        return this;
    }

    public PlaylistBuilder setCreated(long created) {
        this.playlist.created = created;
        return this;
    }

    /**
     * Reads the four parallel arrays of a screen; note the order files, titles, descriptions,
     * types.
     */
    public PlaylistBuilder setResources(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        Resources res = context.getResources();
        return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
    }

    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        for (int i = 0; i < files.length; i++) {
            // Every array must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException; extra entries are ignored.
            AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]);
            this.playlist.items.add(item);
            // The same object goes into both lists, so sequence can restore the array order after
            // a shuffle.
            this.playlist.sequence.add(item);
        }
        return this;
    }

    /**
     * Stamps the creation time unless one was set; a list built in SHUFFLE mode comes out
     * shuffled.
     */
    public Playlist build() {
        // Only a pending builder moves to RUNNING; a cancelled one stays cancelled but still
        // returns its list.
        if (this.state == TaskState.PENDING) {
            this.state = TaskState.RUNNING;
        }
        // 0 is taken as unset, so a list stamped at the epoch gets a new time.
        if (this.playlist.created == 0L) {
            this.playlist.created = System.currentTimeMillis();
        }
        if (this.playlist.playlistMode == PlaylistMode.SHUFFLE) {
            this.playlist.shuffle();
        }
        // A cancel during the build leaves CANCELLED, which callers read through isCancelled.
        if (this.state == TaskState.RUNNING) {
            this.state = TaskState.FINISHED;
        }
        return this.playlist;
    }

    public void cancel() {
        this.state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return this.state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return this.state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return this.state == TaskState.RUNNING;
    }
}
