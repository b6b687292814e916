package fr.evdaro.ayatalkursi;

/**
 * The audio cache: one entry per track URI, with its local file, downloaded flag, status and
 * saved playback position.
 */
interface PendingTask {
    boolean isCached(String uri);

    String getPath(String uri);

    /** Creates the entry when the URI is not known yet. */
    void setStatus(String uri, CacheStatus status);

    String getCacheDirPath();

    String createPath(String uri);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    CacheStatus getStatus(String uri);

    void setItem(String uri, int current, CacheStatus status);

    boolean isKnown(String uri);

    void setProgress(String uri, int current);

    /**
     * Takes a name, not a URI, unlike the other lookups.
     */
    String getFileName(String name);

    /**
     * LoadedCacheListener is one such listener; it broadcasts each status change through the
     * service.
     */
    void setListener(AudioCacheListener listener);

    CacheItem getItem(String uri);
}
