package fr.evdaro.ayatalkursi;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's saved scroll offset once the scroll view has laid out.
 */
final class ScrollToEndRunnable implements Runnable {
    final Audio23820 audioActivity;
    final ScrollView scrollView;

    ScrollToEndRunnable(Audio23820 audio23820Activity, ScrollView scroll) {
        audioActivity = audio23820Activity;
        scrollView = scroll;
    }

    @Override
    public final void run() {
        // x stays 0; the vertical offset is read when this runs, not when it was created.
        scrollView.scrollTo(0, audioActivity.trackInfoScrollY);
    }
}
