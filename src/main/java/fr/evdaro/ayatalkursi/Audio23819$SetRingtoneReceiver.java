/*
 * Receives the ringtone service's result broadcasts for the screen it was built with; onReceive
 * only compares the action with the set and error action names and changes no state.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23819$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio23819 activity;
    
    public Audio23819$SetRingtoneReceiver(Audio23819 audioActivity) {
        super();
        activity = audioActivity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "fr.evdaro.ayatalkursi.SetRingtoneService.ERROR".equals(action);
        }
    }
}
