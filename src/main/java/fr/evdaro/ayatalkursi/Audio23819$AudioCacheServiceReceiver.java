/*
 * Broadcast receiver holding a screen reference; onReceive reads that field into a local and
 * changes no state.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23819$AudioCacheServiceReceiver extends BroadcastReceiver {
 
    Audio23819 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Audio23819 local = activity;
    }
}
