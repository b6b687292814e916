package fr.evdaro.ayatalkursi;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio23819 audioActivity;

    SeekListener(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the updater's own setProgress calls must not feed back.
        if (fromUser && audioActivity.audioService != null) {
            // Seeks only when the shown playlist is the one playing; otherwise the drag just moves
            // the label.
            if (audioActivity.isPlayingPlaylist()) {
                audioActivity.audioService.seekTo(progress);
            }
            // Updated on every user drag, whether or not a seek happened.
            Audio23819.showCurrentTime(audioActivity, Audio23819.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
