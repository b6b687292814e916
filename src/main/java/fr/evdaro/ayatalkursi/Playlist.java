package fr.evdaro.ayatalkursi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen in play order, with the current track and the order and repeat modes.
 * Built by PlaylistBuilder or read back by PlaylistFileStore, which fill the fields directly.
 */
public final class Playlist {
    String id;
    String name;
    String description;
    String artwork;
    String category;
    String language;
    long created;
    String folder;
    String owner;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;
    /**
     * -1 means no current item; getCurrentItem then returns null.
     */
    int currentIndex = -1;
    /** The items in play order. */
    List<AudioItem> items = new ArrayList<AudioItem>();
    /** The same items in the order of the resource arrays. */
    final List<AudioItem> sequence = new ArrayList<AudioItem>();

    /**
     * True when a track of the arrays is not an asset, so the list goes through the playlist
     * manager.
     */
    static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        // One non-asset type is enough; an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesId)) {
            if (!AudioStream.ASSET.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook run before a playlist comparison; it has nothing to set up.
     */
    static void prepare() {
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getArtwork() {
        return this.artwork;
    }

    public String getCategory() {
        return this.category;
    }

    public String getLanguage() {
        return this.language;
    }

    public long getCreated() {
        return this.created;
    }

    public String getFolder() {
        return this.folder;
    }

    public int getCount() {
        return this.items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < this.items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? this.items.get(i) : null;
    }

    /**
     * Unlike getItem, an index out of range throws instead of returning null.
     */
    public String getItemUri(int i) {
        return this.items.get(i).getUri();
    }

    public int indexOf(AudioItem item) {
        return this.items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // The first match wins when two items share a URI; -1 when none does.
            if (this.items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int i) {
        this.currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return this.currentIndex == i;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /**
     * A reloaded or expanded copy of a list has its id, so it is the same playlist.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A list whose id is null matches no list, not even itself.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        // Reference identity only, so two lists with the same content are not identical.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != this.items.size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            // Compared position by position, so the same items in another order do not match.
            if (!AudioItem.areSame(this.items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public PlaylistMode getPlaylistMode() {
        return this.playlistMode;
    }

    /**
     * SEQUENTIAL puts the items back in the order of the arrays; SHUFFLE only records the mode,
     * the caller shuffles.
     */
    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        if (playlistMode == PlaylistMode.SEQUENTIAL) {
            // A copy, so later reorders of items never change sequence.
            reorder(new ArrayList<AudioItem>(this.sequence));
        }
    }

    public void shuffle() {
        List<AudioItem> shuffled = new ArrayList<AudioItem>(this.items);
        // Shuffles a copy; sequence keeps the array order for a return to SEQUENTIAL.
        Collections.shuffle(shuffled);
        reorder(shuffled);
    }

    /** Keeps the current item current. */
    private void reorder(List<AudioItem> newItems) {
        AudioItem current = getCurrentItem();
        this.items = newItems;
        if (current != null) {
            // indexOf uses equals, so with duplicate items the first copy becomes current. Without
            // a current item, currentIndex stays as it was.
            this.currentIndex = newItems.indexOf(current);
        }
    }

    public RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlayerState getPlayerState() {
        return this.playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * A track that completed under ONE_TRACK stays current. Past the last item the list wraps to
     * the first under ALL_TRACKS, else it stays on the last and returns false.
     */
    public boolean moveToNext(AdvanceMode mode) {
        // An empty list leaves currentIndex untouched.
        if (this.items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // From -1 the first call lands on index 0.
        if (this.currentIndex + 1 < this.items.size()) {
            this.currentIndex++;
            return true;
        }
        // Example: 3 items at index 2; ALL_TRACKS goes to 0 and returns true, OFF stays at 2 and
        // returns false. ONE_TRACK on a skip acts as OFF.
        this.currentIndex = (this.repeatMode == RepeatMode.ALL_TRACKS) ? 0 : this.items.size() - 1;
        return this.repeatMode == RepeatMode.ALL_TRACKS;
    }

    /**
     * Before the first item the list wraps to the last under ALL_TRACKS, else it stays on the
     * first and returns false.
     */
    public boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        if (this.currentIndex > 0) {
            this.currentIndex--;
            return true;
        }
        // From -1 or 0 with 3 items, ALL_TRACKS goes to 2 and returns true; otherwise the index
        // becomes 0.
        this.currentIndex = (this.repeatMode == RepeatMode.ALL_TRACKS) ? this.items.size() - 1 : 0;
        return this.repeatMode == RepeatMode.ALL_TRACKS;
    }
}
