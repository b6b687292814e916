/*
 * Handles the result broadcasts of the cache-saving service for AudioCacheService and finishes the
 * second half of a cache switch. Only a result whose FILENAME extra equals savingFile is acted on.
 * SAVED, CANCELLED and ERROR each rebroadcast the outcome and clear the saving state. Then, if
 * requestCache queued a pendingFile, each starts loading it, so the switch goes ahead whether or
 * not the save succeeded.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
  final AudioCacheService service;
  public AudioCacheSaverReceiver(AudioCacheService aService)
  {
    super();
    service = aService;
  }
  @Override
  public void onReceive(Context aContext, Intent aIntent)
  {
    String lAction = aIntent.getAction();
    if("fr.evdaro.ayatalkursi.AudioCacheSaver.broadcast.SAVED".equals(lAction)){
      String lFile = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FILENAME");
      if(lFile != null && (lFile.equals(service.savingFile))){
        service.broadcastSaved(lFile);
        service.saving = false;
        service.savingFile = "";
        // Example: with "a" loaded, requestCache("b") set pendingFile to "b" and saved "a". This
        // SAVED for "a" now calls loadCache("b"), and pendingFile returns to "" so a later result
        // starts nothing.
        if(service.pendingFile != null && (service.pendingFile.length() > 0)){
           service.loadCache(service.pendingFile);
           service.pendingFile = "";
        }
      }
    } else if("fr.evdaro.ayatalkursi.AudioCacheSaver.broadcast.CANCELLED".equals(lAction)){
      String lFile = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FILENAME");
      if(lFile != null && (lFile.equals(service.savingFile))){
        service.broadcastCancelled(lFile);
        service.saving = false;
        service.savingFile = "";
        if(service.pendingFile != null && (service.pendingFile.length() > 0)){
           service.loadCache(service.pendingFile);
           service.pendingFile = "";
        }
      }
    } else if("fr.evdaro.ayatalkursi.AudioCacheSaver.broadcast.ERROR".equals(lAction)){
      String lFile = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FILENAME");
      if(lFile != null && (lFile.equals(service.savingFile))){
        service.broadcastError();
        service.saving = false;
        service.savingFile = "";
        if(service.pendingFile != null && (service.pendingFile.length() > 0)){
           service.loadCache(service.pendingFile);
           service.pendingFile = "";
        }
      }
    }
  }

  
  
}
