/*
 * Clears showingTrackInfo when the dialog is cancelled, undoing the flag the track-info callbacks
 * set just before showing dialog 2.
 */
package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio23817 audioActivity;

    ResetFlagOnCancelListener(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audioActivity.showingTrackInfo = false;
    }
}
