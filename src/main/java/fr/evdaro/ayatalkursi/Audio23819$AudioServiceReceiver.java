/*
 * Relays the audio service's broadcasts into the screen's player controls, but only while that
 * service holds the screen's own playlist. Each broadcast is dispatched on its action. State
 * changes toggle the play and pause buttons, rewind or refresh the seek bar, and start or stop the
 * blinking time label. Position updates move the bar and the time text, and now-playing text and
 * errors replace the track title. The receiver works directly on the screen's package-visible
 * fields and static helpers, which may be null, so view accesses are null-checked first.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio23819$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Screen whose fields and helpers this receiver updates; the screen passes itself in when
     * onStart creates the receiver.
     */
    final Audio23819 activity;

    public Audio23819$AudioServiceReceiver(Audio23819 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PlayerState playerState;
        String action = intent.getAction();
        // Every action below is ignored unless the service currently holds this screen's playlist,
        // so broadcasts about another playlist never touch these controls.
        boolean isPlayingPlaylist = activity.isPlayingPlaylist();
        String message;

        if (isPlayingPlaylist == true) {
            if ("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("fr.evdaro.ayatalkursi.extra.STATE");
                intent.getIntExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException when the extra names no PlayerState
                // constant, and NullPointerException when the extra is absent.
                playerState = PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Preparing a new track: show its title from the service, switch to the pause
                    // button, make the time label steady and rewind both the bar and the label to
                    // zero.
                    case Preparing: {
                        if (activity.audioService != null) {
                            String title = activity.audioService.getNowPlayingText();
                            activity.setTrackTitle(title);
                        }
                        Audio23819.showPlaying(activity, true);
                        if (activity.progressController != null && activity.timeCurrentView != null) {
                            activity.progressController.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        Audio23819.showCurrentTime(activity, "0:00");
                    }
                    break;
                    case Playing:
                        // updateSeekBar reloads the duration, position and title from the service,
                        // and schedules the next progress tick while playing.
                        activity.updateSeekBar();
                        Audio23819.showPlaying(activity, true);
                        if (activity.progressController != null && activity.timeCurrentView != null) {
                            activity.progressController.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and leaves the position where it is; the
                        // blinking time label marks the paused state.
                        Audio23819.showPlaying(activity, false);
                        if (activity.progressController != null) {
                            activity.progressController.startBlinking();
                        }
                        break;
                    case Stopped:
                        // The cached seekBar may have been cleared by onStop, so it is looked up
                        // again before rewinding.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        Audio23819.showCurrentTime(activity, "0:00");
                        Audio23819.showPlaying(activity, false);
                        if (activity.progressController != null && activity.timeCurrentView != null) {
                            activity.progressController.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no-track
                        // text. For example, a track title becomes empty, while the no-track text
                        // stays.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity
                                        .getString(R.string.no_track))) {
                            message = "";
                            activity.setTrackTitle(message);
                        }
                        break;
                    default:
                        break;
                }
                // Rows draw per-track state, so the list is redrawn after every state broadcast,
                // including states the switch ignores.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until a seek bar is cached, for example by
                // updateSeekBar.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("fr.evdaro.ayatalkursi.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    // One position value drives both the bar and the label, so the bar's max must
                    // be in the same unit; updateSeekBar sets it from the service's duration.
                    String timeString = TimeFormat.format(position);
                    Audio23819.showCurrentTime(activity, timeString);
                }
            } else if ("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.evdaro.ayatalkursi.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null) {
                        playerState = activity.audioService.getState();
                        // While the service is stopped, a fresh text is blanked unless the title
                        // already shows no-track, matching the Stopped case above.
                        if (playerState == PlayerState.Stopped
                                && activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.evdaro.ayatalkursi.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title; a broadcast without one leaves
                // the title as it is.
                message = intent.getStringExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
