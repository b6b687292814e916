package fr.evdaro.ayatalkursi;

final class ProgressRunnable implements Runnable {
    final Audio23819 audioActivity;

    ProgressRunnable(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void run() {
        // Without a service or seek bar the loop ends here and is not rescheduled.
        if (audioActivity.audioService != null && audioActivity.seekBar != null) {
            // -1 is treated as "no position": the bar gets -1 and the label shows 0:00.
            int currentTime = audioActivity.audioService.getPosition();
            audioActivity.seekBar.setProgress(currentTime);
            if (currentTime != -1) {
                Audio23819.showCurrentTime(audioActivity, Audio23819.formatTime(currentTime));
            } else {
                Audio23819.showCurrentTime(audioActivity, "0:00");
            }
            // Reschedules itself every 1000 ms only while playing.
            if (audioActivity.audioService.isPlaying()) {
                // Once playback stops the loop ends; progressUpdater must be posted again to
                // restart it.
                audioActivity.seekBar.postDelayed(audioActivity.progressUpdater, 1000);
            }
        }
    }
}
