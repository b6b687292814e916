/*
 * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts for Audio23817, which
 * registers it in onStart and unregisters it in onStop; neither action changes the screen.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23817$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio23817 activity;
	
	public Audio23817$SetRingtoneReceiver(final Audio23817 activity) {
		super();
		this.activity = activity;
	}
	
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (!"fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"fr.evdaro.ayatalkursi.SetRingtoneService.ERROR".equals(action);
		}
	}
}
