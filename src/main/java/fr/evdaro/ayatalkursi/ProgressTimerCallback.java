package fr.evdaro.ayatalkursi;

import android.view.View;

/**
 * Toggles the visibility of the current time view on each run.
 */
final class ProgressTimerCallback implements Runnable {
    final Audio23820 audioActivity;

    ProgressTimerCallback(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void run() {
        // The flag is the blink phase: shown when true, hidden when false, then inverted.
        if (audioActivity.timeCurrent != null) {
            // Each run flips once, so two runs make one blink cycle; a null view leaves the phase
            // unchanged.
            audioActivity.timeCurrent.setVisibility(audioActivity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            audioActivity.blinkVisible = !audioActivity.blinkVisible;
        }
    }
}
