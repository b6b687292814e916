/*
 * Turns the audio service's broadcasts into updates of the owning Audio23817 screen. State changes
 * switch the play and pause buttons, the loading overlay, the seek bar and the title; position
 * broadcasts move the seek bar and current time; text broadcasts set the title; error broadcasts
 * show their message. Nothing happens unless the activity's isPlayingPlaylist reports that the
 * service holds this screen's playlist, so broadcasts about another playlist leave the screen
 * untouched. The activity creates one instance in onStart and unregisters it in onStop.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio23817$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen every update is applied to, fixed at construction.
     */
    final Audio23817 activity;
    
    public Audio23817$AudioServiceReceiver(final Audio23817 activity) {
        super();
        this.activity = activity;
    }
    
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Gate for every action: with no service, or a service on a different playlist, this
        // method does nothing.
        if (this.activity.isPlayingPlaylist()) {
            if ("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("fr.evdaro.ayatalkursi.extra.STATE");
                intent.getIntExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws on null or on any other string.
                switch (PlayerState.valueOf(state)) {
                    // A new track is starting, so the title is re-read from the service, pause is
                    // shown, and position and time go to zero before any POSITION_CHANGED arrives.
                    case Preparing: {
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopLoadingOverlay();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopLoadingOverlay();
                        // The title is cleared only when it holds real text; a null title or the
                        // no_track placeholder is left as it is. Both paths break.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar re-reads duration and position and, while playing,
                        // schedules the once-a-second progress updater.
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopLoadingOverlay();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts the overlay blinking; the other states call
                        // stopLoadingOverlay.
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startLoadingOverlay();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are rebound after each state change.
                final BaseAdapter baseAdapter = (BaseAdapter)this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The position is in the same units as the seek bar's max, which updateSeekBar
                    // sets to the service duration; a missing extra gives 0.
                    final int intExtra = intent.getIntExtra("fr.evdaro.ayatalkursi.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(intExtra);
                    this.activity.setCurrentTime(Audio23817.formatTime(intExtra));
                }
            }
            else if ("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("fr.evdaro.ayatalkursi.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // Null or empty text falls back to the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    trackTitle = this.activity.getString(R.string.no_track);
                }
                else {
                    trackTitle = nowPlayingText;
                    if (this.activity.audioService != null) {
                        // Late text from a stopped player does not replace a cleared title; it
                        // replaces only the placeholder, as on the other screens.
                        if (this.activity.audioService.getState() == PlayerState.Stopped) {
                            if (this.activity.statusText != null) {
                                if (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                }
                this.activity.setTrackTitle(trackTitle);
            }
            else if (!"fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED".equals(action) && "fr.evdaro.ayatalkursi.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is accepted by the filter but changes nothing; only ERROR gets
                // here, and a null message leaves the title as it was.
                final String errorMessage = intent.getStringExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
