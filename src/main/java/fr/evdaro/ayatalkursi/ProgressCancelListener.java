package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio23820 audioActivity;

    ProgressCancelListener(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Interrupts the track info load and closes its progress dialog.
        if (audioActivity.trackInfoTask != null) {
            audioActivity.trackInfoTask.cancel(true);
            // Clearing the task and item marks that no track info load is pending.
            audioActivity.trackInfoTask = null;
            audioActivity.trackInfoItem = null;
            audioActivity.removeDialog(3);
        }
    }
}
