package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives status change notices from audio service.
 */
public class Audio23820$AudioServiceReceiver extends BroadcastReceiver {

    final Audio23820 activity;

    /**
     * Constructs an AudioServiceReceiver.
     * @param activity Audio activity requesting notices.
     */
    public Audio23820$AudioServiceReceiver(Audio23820 activity) {
        // Registered in onStart and unregistered in onStop, so the activity is called back only
        // while it is started.
        this.activity = activity;
    }

    /**
     * Called when messages from the audio service are received.
     * @param context The Context.
     * @param intent The Intent received from the audio service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast is ignored unless the service plays this activity's playlist, so another
        // playlist's playback never changes this screen.
        final String action = intent.getAction();
        if (activity.isPlayingCurrentPlaylist()) {
            if ("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                    intent.getStringExtra("fr.evdaro.ayatalkursi.extra.STATE");
                // valueOf throws if the STATE extra is missing or names no PlayerState.
                switch (PlayerState.valueOf(stateString)) {
                case Preparing:
                    /*
                     * Clear out the seek widget and show the pause button.
                     */
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    // The blink may have left the time display hidden, so it is stopped and the
                    // display is made visible again.
                    if (activity.progressTimer != null &&
                            activity.timeCurrent != null) {
                        activity.progressTimer.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    /*
                     * Make the seek bar go to the left and reset the
                     * current time text.
                     */
                    if (activity.seekBar == null) {
                        // onStop sets seekBar to null, so it is looked up again here.
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");

                    // Show the play button for the stopped state.
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTimer != null &&
                            activity.timeCurrent != null) {
                        activity.progressTimer.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }

                    // The no_track placeholder is kept. Any other text, such as an error message,
                    // is cleared when playback stops.
                    if (activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        /* Clear any message from an exception */
                        activity.setTrackTitle("");
                    }
                    break;

                case Playing:
                    /*
                     * Start the updater that keeps the seek bar up to
                     * date.
                     */
                    activity.updateSeekBar();

                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTimer != null &&
                            activity.timeCurrent != null) {
                        activity.progressTimer.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    /*
                     * Show the play button and make the time display blink
                     * for the paused state.
                     */
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTimer != null) {
                        activity.progressTimer.startBlinking();
                    }
                    break;

                default:
                    break;
                }
                // Update list items
                final BaseAdapter adapter =
                    (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position
                if (activity.seekBar != null) {
                    final int position =
                        intent.getIntExtra("fr.evdaro.ayatalkursi.extra.SEEK_POSITION", 0);

                    /* Update the seek display */
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Display the now playing text.
                String statusText =
                    intent.getStringExtra("fr.evdaro.ayatalkursi.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder.
                if (statusText == null || statusText.length() == 0) {
                    statusText = activity.getString(R.string.no_track);
                }
                else {
                    // While stopped, incoming text is blanked unless the current status is the
                    // placeholder.
                    if (activity.audioService != null &&
                        activity.audioService.getState() ==
                    PlayerState.Stopped) {
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            /* Clear any message from an exception */
                            statusText = "";
                        }
                    }
                }
                activity.setTrackTitle(statusText);
            }
            else if ("fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED".equals(action)) {
                // The track changed -- do nothing.
            }
            else if ("fr.evdaro.ayatalkursi.broadcast.ERROR".equals(action)) {
                // Display the error.
                String statusText =
                    intent.getStringExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title unchanged.
                if (statusText != null) {
                    activity.setTrackTitle(statusText);
                }
            }
        }
    }
}
