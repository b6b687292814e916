package fr.evdaro.ayatalkursi;

/**
 * Announces the status changes of the service's cache.
 */
final class ServiceCacheListener implements AudioCacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService aService) {
        service = aService;
    }

    @Override
    public final void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatus(uri, status);
    }
}
