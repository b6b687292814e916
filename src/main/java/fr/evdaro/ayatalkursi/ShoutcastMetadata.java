package fr.evdaro.ayatalkursi;

/**
 * A live stream server's status.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");
    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no status".
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return this.currentListeners;
    }

    int getStatus() {
        return this.status;
    }

    int getPeakListeners() {
        return this.peakListeners;
    }

    int getMaxListeners() {
        return this.maxListeners;
    }

    int getUniqueListeners() {
        return this.uniqueListeners;
    }

    int getBitrate() {
        return this.bitrate;
    }

    String getSongTitle() {
        return this.songTitle;
    }
}
