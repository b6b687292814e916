package fr.evdaro.ayatalkursi;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio23820 audioActivity;

    SeekBarListener(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the updater's own setProgress calls are ignored.
        if (fromUser && audioActivity.audioService != null) {
            // Seeks only when the shown playlist is the one playing; otherwise only the label
            // moves.
            if (audioActivity.isPlayingCurrentPlaylist()) {
                audioActivity.audioService.seekTo(progress);
            }
            // The label follows the drag even when no seek is made.
            audioActivity.setCurrentTimeText(TimeFormat.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
