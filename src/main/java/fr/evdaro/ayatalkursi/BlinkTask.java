package fr.evdaro.ayatalkursi;

import android.view.View;

/**
 * Toggles the visibility of the current time view on each run.
 */
final class BlinkTask implements Runnable {
    final Audio23817 audioActivity;

    BlinkTask(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void run() {
        // The flag doubles as the blink phase: the view is shown when it is true, hidden when
        // false, and then the flag is inverted.
        boolean toggled = false;
        if (audioActivity.currentTimeView != null) {
            if (audioActivity.loadingPlaylist) {
                // INVISIBLE rather than GONE, so the layout keeps its space while
                // the view blinks.
                audioActivity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audioActivity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            if (!audioActivity.loadingPlaylist) {
                toggled = true;
            }
            // Stores the inverse of the flag's value on entry. Nothing changes while the view is
            // null.
            audioActivity.loadingPlaylist = toggled;
        }
    }
}
