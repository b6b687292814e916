/*
 * Clears showingTrackInfo whichever dialog button is pressed, matching what the cancel listener
 * does on cancellation.
 */
package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
    final Audio23817 audioActivity;

    ResetFlagOnClickListener(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audioActivity.showingTrackInfo = false;
    }
}
