/*
 * The Audio23819 counterpart of the cache connection. On connect it keeps the service, sets
 * isReady and loads this screen's own cache file. On disconnect it clears isReady and has the
 * screen drop its cache.
 */
package fr.evdaro.ayatalkursi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio23819 audioActivity;

    CacheServiceConnection3(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        audioActivity.isReady = true;
        audioActivity.audioCacheService.loadCache("Audio23819_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioActivity.isReady = false;
        Audio23819.dropAudioCache(audioActivity);
    }
}
