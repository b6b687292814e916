package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache status change notices.
 */
public class Audio23820$AudioCacheServiceReceiver extends BroadcastReceiver {

    /** Activity to be called back. */
    Audio23820 activity;

    /**
     * Called when messages from the cache service are received.  No action
     * is taken.
     * @param context The Context.
     * @param intent The Intent received from the cache service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
