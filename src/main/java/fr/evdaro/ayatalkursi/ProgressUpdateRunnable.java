package fr.evdaro.ayatalkursi;

final class ProgressUpdateRunnable implements Runnable {
    final Audio23820 audioActivity;

    ProgressUpdateRunnable(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void run() {
        // Without a service or seek bar nothing is rescheduled, so updates stop until
        // progressUpdater is posted again.
        if (audioActivity.audioService != null && audioActivity.seekBar != null) {
            // -1 is "no position": the bar gets -1 and the label shows 0:00.
            int currentTime = audioActivity.audioService.getPosition();
            audioActivity.seekBar.setProgress(currentTime);
            audioActivity.setCurrentTimeText(currentTime != -1 ? TimeFormat.format(currentTime) : "0:00");
            // Reschedules itself only while playing.
            if (audioActivity.audioService.isPlaying()) {
                // A paused track gets this one last update, then no more.
                audioActivity.seekBar.postDelayed(audioActivity.progressUpdater, 1000);
            }
        }
    }
}
