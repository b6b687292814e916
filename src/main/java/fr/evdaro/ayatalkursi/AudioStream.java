package fr.evdaro.ayatalkursi;

/**
 * Track type of an item, from its entry in AudioNNNNN_track_types: "asset" (a file in the
 * playlist's asset folder), "url" (a remote file) or "stream" (a live stream).
 */
public final class AudioStream {
    static final String ASSET = "asset";
    static final String URL = "url";
    static final String STREAM = "stream";

    /**
     * May be null for AudioItem.empty(), in which case every check returns false.
     */
    private final String type;

    AudioStream(String type) {
        this.type = type;
    }

    public boolean isLiveStream() {
        return STREAM.equals(this.type);
    }

    public boolean isLocal() {
        return ASSET.equals(this.type);
    }
}
