/*
 * Turns the file downloader's progress broadcasts into cache status changes and AudioCache
 * broadcasts for AudioCacheService, writing to its cache field directly. A broadcast is acted on
 * only when its FROM_URI is non-empty and already known to the cache; broadcasts for other URIs
 * change nothing. DOWNLOADING and DOWNLOADED update the entry and are rebroadcast with the target
 * path. DOWNLOADED also marks the entry downloaded and passes on the AUTOPLAY flag. CANCELLED only
 * records the status.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;
  public FileDownloaderReceiver(AudioCacheService aService)
  {
    super();
    service = aService;
  }
  @Override
  public void onReceive(Context aContext, Intent aIntent)
  {
    final String lAction = aIntent.getAction();
    if("fr.evdaro.ayatalkursi.FileDownloader.broadcast.DOWNLOADING".equals(lAction)){
        String lFromUri = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FROM_URI");
        if(lFromUri != null && (lFromUri.length() > 0) && (service.cache.isKnown(lFromUri))){
        	String lToPath = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.TO_PATH");
          service.cache.setStatus(lFromUri, CacheStatus.DOWNLOADING);
          service.broadcastDownloading(lFromUri, lToPath);
        }
      } 
    if("fr.evdaro.ayatalkursi.FileDownloader.broadcast.DOWNLOADED".equals(lAction)){
        String lFromUri = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FROM_URI");
        if(lFromUri != null && (lFromUri.length() > 0) && (service.cache.isKnown(lFromUri))){
        	String lToPath = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.TO_PATH");
          service.cache.setDownloaded(lFromUri, true);
          service.cache.setStatus(lFromUri, CacheStatus.DOWNLOADED);
          boolean play  = aIntent.getBooleanExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", false);
          service.broadcastDownloaded(lFromUri, lToPath, play);
        }
   } else if("fr.evdaro.ayatalkursi.FileDownloader.broadcast.CANCELLED".equals(lAction)){
     String lFromUri = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FROM_URI");
     if(lFromUri != null && (lFromUri.length() > 0) && (service.cache.isKnown(lFromUri))){
      service.cache.setStatus(lFromUri, CacheStatus.CANCELLED);
     }
   } else if("fr.evdaro.ayatalkursi.FileDownloader.broadcast.ERROR".equals(lAction)){
     String lFromUri = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FROM_URI");
     if(lFromUri != null && (lFromUri.length() > 0) && (service.cache.isKnown(lFromUri))){
      // An error that carries a message is rebroadcast with that message as the FILE extra through
      // broadcastErrorFile. Without a message, a plain ERROR with an empty FILE goes out.
      service.cache.setStatus(lFromUri, CacheStatus.ERROR);
      String lError = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE");
      if(lError != null && (lError.length() > 0)){
         service.broadcastErrorFile(lError);
      } else {
         service.broadcastError();
      }
     }
    }
  }

  
  
}
