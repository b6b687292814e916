package fr.evdaro.ayatalkursi;

import android.view.View;

/**
 * Toggles the visibility of the current time view on each run.
 */
final class TimerTickListener implements Runnable {
    final Audio23819 audioActivity;

    TimerTickListener(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void run() {
        // The flag is the blink phase: shown when true, hidden when false, then inverted.
        if (audioActivity.timeCurrentView != null) {
            if (audioActivity.blinkVisible) {
                audioActivity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audioActivity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audioActivity.blinkVisible = !audioActivity.blinkVisible;
        }
    }
}
