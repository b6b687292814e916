package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ringtone set notices.
 */
public class Audio23820$SetRingtoneReceiver extends BroadcastReceiver {

        /** Activity to be called back. */
        final Audio23820 activity;

        /**
         * Constructs a SetRingtoneReceiver.
         * @param activity Activity to call back.
         */
        public Audio23820$SetRingtoneReceiver(Audio23820 activity) {
            this.activity = activity;
        }

        /**
         * Called when messages from the ringtone setter are received.
         * No action is taken.
         * @param context The Context.
         * @param intent The Intent received from the ringtone setter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives both the RINGTONE_SET and ERROR broadcasts, registered in onStart. Neither
            // one changes the activity.
            final String action = intent.getAction();
            if (!"fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.evdaro.ayatalkursi.SetRingtoneService.ERROR".equals(action);
            }
        }
}
