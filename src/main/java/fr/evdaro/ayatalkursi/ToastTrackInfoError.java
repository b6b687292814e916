/*
 * Removes dialog 3 and shows a long toast saying the track information could not be obtained,
 * leaving the screen's track-info fields unchanged.
 */
package fr.evdaro.ayatalkursi;

import android.widget.Toast;

final class ToastTrackInfoError implements Runnable {
    final Audio23817 audioActivity;

    ToastTrackInfoError(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
