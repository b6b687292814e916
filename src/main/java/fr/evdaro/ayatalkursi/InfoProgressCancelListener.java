/*
 * Handles cancelling the progress dialog shown while track info loads: it stops the running load
 * and clears the activity's load state.
 */
package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class InfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio23819 audioActivity;

    InfoProgressCancelListener(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no load task there is nothing to stop, so a cancel arriving after the task was
        // cleared does nothing.
        if (audioActivity.loadTask != null) {
            audioActivity.loadTask.cancel(true);
            Audio23819.clearLoadTask(audioActivity);
            Audio23819.clearPendingItem(audioActivity);
            // Removing dialog 3 drops the progress dialog itself rather than only hiding it.
            audioActivity.removeDialog(3);
        }
    }
}
