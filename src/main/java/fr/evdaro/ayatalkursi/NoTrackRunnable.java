/*
 * Closes progress dialog 3 of the second audio activity and shows a long toast saying the track
 * info could not be obtained.
 */
package fr.evdaro.ayatalkursi;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Audio23820 audioActivity;

    NoTrackRunnable(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
