package fr.evdaro.ayatalkursi;

/**
 * Announces the status changes of a cache loaded from its file.
 */
final class LoadedCacheListener implements AudioCacheListener {
    final AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheLoaderReceiver aReceiver) {
        receiver = aReceiver;
    }

    @Override
    public final void onStatusChanged(String uri, CacheStatus status) {
        // Forwards every change unfiltered to the receiver's service, which broadcasts it.
        receiver.service.broadcastStatus(uri, status);
    }
}
