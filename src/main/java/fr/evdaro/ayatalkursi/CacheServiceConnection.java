/*
 * On connect, stores the cache service on the Audio23820 screen, marks the binding active and asks
 * the service to load that screen's cache file. On disconnect it clears the flag and drops the
 * screen's cache map.
 */
package fr.evdaro.ayatalkursi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio23820 audioActivity;

    CacheServiceConnection(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioActivity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        audioActivity.cacheBindingActive = true;
        audioActivity.cacheService.loadCache("Audio23820_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioActivity.cacheBindingActive = false;
        audioActivity.audioCache = null;
    }
}
