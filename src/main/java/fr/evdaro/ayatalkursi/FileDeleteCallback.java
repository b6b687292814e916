package fr.evdaro.ayatalkursi;

/**
 * Updates the cache entry whose file was deleted and announces it.
 */
final class FileDeleteCallback {
    final AudioCacheService service;
    final String uri;
    final String path;

    FileDeleteCallback(AudioCacheService aService, String aUri, String aPath) {
        service = aService;
        uri = aUri;
        path = aPath;
    }

    final void onFileDeleted() {
        // The entry is marked not downloaded and READY before the broadcast, so listeners read the
        // updated state.
        service.setDownloaded(uri, false);
        service.setStatus(uri, CacheStatus.READY);
        service.broadcastDeleted(uri, path);
    }
}
