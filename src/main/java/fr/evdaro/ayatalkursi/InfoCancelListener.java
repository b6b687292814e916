/*
 * Clears the audio activity's track-info flag when the info dialog is cancelled, so the activity
 * no longer treats it as showing.
 */
package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio23819 audioActivity;

    InfoCancelListener(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audioActivity.showingTrackInfo = false;
    }
}
