package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered nowhere in the activity's code.
 */
public class Audio23817$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio23817 activity;
    
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling in this activity.
    }
}
