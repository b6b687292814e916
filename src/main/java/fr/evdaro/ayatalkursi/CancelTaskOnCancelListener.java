/*
 * When the dialog is cancelled, stops any pending decode task with interruption allowed, forgets
 * the item it was for and removes dialog 3. With no task pending, it does nothing.
 */
package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio23817 audioActivity;

    CancelTaskOnCancelListener(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (audioActivity.decodeTask != null) {
            audioActivity.decodeTask.cancel(true);
            audioActivity.decodeTask = null;
            audioActivity.trackInfoItem = null;
            audioActivity.removeDialog(3);
        }
    }
}
