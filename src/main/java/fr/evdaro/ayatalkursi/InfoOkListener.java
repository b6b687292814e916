/*
 * Clears the audio activity's track-info flag when any button of the info dialog is clicked, since
 * the which argument is ignored.
 */
package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class InfoOkListener implements DialogInterface.OnClickListener {
    final Audio23819 audioActivity;

    InfoOkListener(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audioActivity.showingTrackInfo = false;
    }
}
