/*
 * Handles the result broadcasts of the cache-loading service for AudioCacheService, reading and
 * writing its package-private loading state directly. A result counts only when its FILENAME extra
 * equals the service's loadingFile, so results from a superseded or unknown load are dropped. On
 * LOADED, the parcelled map replaces the service's cache and its name becomes loadedFile. On every
 * matched outcome the service rebroadcasts it and clears loading and loadingFile.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;
  public AudioCacheLoaderReceiver(AudioCacheService aService)
  {
    super();
    service = aService;
  }
  @Override
  public void onReceive(Context aContext, Intent aIntent)
  {
    String lAction = aIntent.getAction();
    if("fr.evdaro.ayatalkursi.AudioCacheLoader.broadcast.LOADED".equals(lAction)){
      String lFile = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FILENAME");
      if(lFile != null && (lFile.equals(service.loadingFile))){
        service.loadedFile = lFile;
          service.cache = (AudioCacheMap) aIntent.getParcelableExtra("fr.evdaro.ayatalkursi.extra.AUDIO_CACHE");
          // A load that satisfies the queued request clears pendingFile, so the saver receiver
          // will not start the same load a second time.
          if(lFile.equals(service.pendingFile)){
          service.pendingFile = "";
        }
        service.cache.setListener(new LoadedCacheListener(this));
        service.broadcastLoaded(lFile);
        service.loading = false;
        service.loadingFile = "";
      }
    } else if("fr.evdaro.ayatalkursi.AudioCacheLoader.broadcast.CANCELLED".equals(lAction)){
      String lFile = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FILENAME");
      if(lFile != null && (lFile.equals(service.loadingFile))){
        service.broadcastCancelled(lFile);
        service.loading = false;
        service.loadingFile = "";
      }
    } else if("fr.evdaro.ayatalkursi.AudioCacheLoader.broadcast.ERROR".equals(lAction)){
      String lFile = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FILENAME");
      if(lFile != null && (lFile.equals(service.loadingFile))){
        service.broadcastError();
        service.loading = false;
        service.loadingFile = "";
      }
    }
  }

  
  
}
