package fr.evdaro.ayatalkursi;

/**
 * Toggles the visibility of the current time view on each run.
 */
final class BlinkTaskLegacy implements Runnable {
    final Audio23818 audioActivity;

    BlinkTaskLegacy(Audio23818 audio23818Activity) {
        audioActivity = audio23818Activity;
    }

    @Override
    public final void run() {
        // The flag doubles as the blink phase: the view is shown when it is true, hidden when
        // false, and then the flag is inverted.
        boolean toggled = false;
        if (audioActivity.currentTimeView != null) {
            if (audioActivity.loadingPlaylist) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the layout keeps its space while
                // the view blinks.
                audioActivity.currentTimeView.setVisibility(0);
            } else {
                audioActivity.currentTimeView.setVisibility(4);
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
