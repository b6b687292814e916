package fr.evdaro.ayatalkursi;

/**
 * This build offers no cache items in any menu, so caching and auto-download are off.
 */
final class CacheSettings {
    static boolean isCachingEnabled() {
        // Both return a fixed false, so every caller branching on them takes the no-cache path.
        return false;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
