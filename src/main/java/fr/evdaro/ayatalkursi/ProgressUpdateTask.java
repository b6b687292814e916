/*
 * Refreshes the Audio23817 seek bar and current-time label from the playback position. While the
 * service is playing, it reposts seekUpdater every 1000 ms.
 */
package fr.evdaro.ayatalkursi;

final class ProgressUpdateTask implements Runnable {
    final Audio23817 audioActivity;

    ProgressUpdateTask(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void run() {
        if (audioActivity.audioService != null) {
            if (audioActivity.seekBar != null) {
                int currentTime = audioActivity.audioService.getPosition();
                // A position of -1 is passed to the seek bar unchanged, but the label shows 0:00
                // instead of a formatted time.
                if (currentTime != -1) {
                    audioActivity.seekBar.setProgress(currentTime);
                    audioActivity.setCurrentTime(Audio23817.formatTime(currentTime));
                } else {
                    audioActivity.seekBar.setProgress(currentTime);
                    audioActivity.setCurrentTime("0:00");
                }
                // Once playback stops, nothing is reposted, so updates end until seekUpdater is
                // posted again; a missing service or seek bar also ends the chain.
                if (audioActivity.audioService.isPlaying()) {
                    audioActivity.seekBar.postDelayed(audioActivity.seekUpdater, 1000);
                    return;
                }
                return;
            }
        }
    }
}
