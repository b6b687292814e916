/*
 * Closes progress dialog 3 of the audio activity and shows a long toast saying the track info
 * could not be obtained.
 */
package fr.evdaro.ayatalkursi;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio23819 audioActivity;

    NoItemRunnable(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
