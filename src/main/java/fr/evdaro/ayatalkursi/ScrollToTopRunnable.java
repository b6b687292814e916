package fr.evdaro.ayatalkursi;

import android.widget.ScrollView;

/**
 * Restores the saved scroll offset of the track-info text (not always the top).
 */
final class ScrollToTopRunnable implements Runnable {
    final Audio23819 audioActivity;
    final ScrollView scrollView;

    ScrollToTopRunnable(Audio23819 audio23819Activity, ScrollView scroll) {
        audioActivity = audio23819Activity;
        scrollView = scroll;
    }

    @Override
    public final void run() {
        // Reads trackInfoScrollY at run time, so a value changed after posting is the one applied.
        scrollView.scrollTo(0, audioActivity.trackInfoScrollY);
    }
}
