/*
 * Scrolls the given view vertically to the screen's saved trackInfoScrollY with horizontal offset
 * 0; the track-info callbacks reset that value to 0 for each new item.
 */
package fr.evdaro.ayatalkursi;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Audio23817 audioActivity;
    final ScrollView scrollView;

    ScrollToPositionTask(Audio23817 audio23817Activity, ScrollView scroll) {
        audioActivity = audio23817Activity;
        scrollView = scroll;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audioActivity.trackInfoScrollY);
    }
}
