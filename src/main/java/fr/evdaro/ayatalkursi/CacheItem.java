/*
 * A mutable cache entry. It starts not downloaded, with status NONE and progress 0, and counts as
 * cached only once downloaded.
 */
package fr.evdaro.ayatalkursi;

/**
 * One entry of the audio cache.
 */
final class CacheItem {
    String path = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.NONE;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    boolean isCached() {
        return downloaded;
    }

    CacheStatus getStatus() {
        return status;
    }
}
