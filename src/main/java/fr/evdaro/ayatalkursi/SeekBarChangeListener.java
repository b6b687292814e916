/*
 * Turns user drags on the Audio23817 seek bar into seeks on the audio service. Changes made from
 * code are ignored, as are the start and end of a touch.
 */
package fr.evdaro.ayatalkursi;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio23817 audioActivity;

    SeekBarChangeListener(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioActivity.audioService != null) {
            // It seeks only while the screen's playlist is playing, but the time label follows the
            // thumb either way.
            if (audioActivity.isPlayingPlaylist()) {
                audioActivity.audioService.seekTo(progress);
            }
            audioActivity.setCurrentTime(Audio23817.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
