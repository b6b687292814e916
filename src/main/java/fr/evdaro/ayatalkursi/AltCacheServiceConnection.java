/*
 * Connects an Audio23817 screen to the audio cache service. On binding, it stores the service,
 * marks the cache connected and loads the cache file named after the screen. On loss, it clears
 * the connected flag and audioCache.
 */
package fr.evdaro.ayatalkursi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
    final Audio23817 audioActivity;

    AltCacheServiceConnection(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        audioActivity.cacheConnected = true;
        audioActivity.audioCacheService.loadCache("Audio23817_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioActivity.cacheConnected = false;
        audioActivity.audioCache = null;
    }
}
