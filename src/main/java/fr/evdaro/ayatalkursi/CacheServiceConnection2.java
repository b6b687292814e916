package fr.evdaro.ayatalkursi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio23818 audioActivity;

    CacheServiceConnection2(Audio23818 audio23818Activity) {
        audioActivity = audio23818Activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        audioActivity.cacheConnected = true;
        // The cache file is loaded on every connect, by this fixed file name.
        audioActivity.audioCacheService.loadCache("Audio23818_cache.dat");
        Audio23818.getPlaylistKey();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioActivity.cacheConnected = false;
        // On disconnect, the cache reference is cleared in addition to the flag, unlike the audio
        // connection.
        Audio23818.clearCacheReference(audioActivity);
        Audio23818.getPlaylistKey();
    }
}
