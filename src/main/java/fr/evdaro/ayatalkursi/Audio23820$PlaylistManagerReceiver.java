package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the playlist manager.
 */
public class Audio23820$PlaylistManagerReceiver extends BroadcastReceiver {

        /** Activity to be called back. */
       final Audio23820 activity;

        /**
         * Constructs a PlaylistManagerReceiver.
         * @param activity Activity to call back.
         */
        public Audio23820$PlaylistManagerReceiver(Audio23820 activity) {
            this.activity = activity;
        }

        /**
         * Called when messages from the playlist manager are received.
         * @param context The Context.
         * @param intent The Intent received from the playlist manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /*
                 * We loaded the saved playlist.
                 */
                boolean shouldPlay =
                    (activity.audioService != null &&
                     (activity.audioService.getPlaylist() == null ||
                      activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) == true));

                /*
                 * Swap the current playlist with the new one, keeping the
                 * current repeat and playlist modes.
                 */
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();
                final Playlist loadedPlaylist =
                    Audio23820_PlaylistManager.getLoadedPlaylist();
                // If no playlist is waiting in the manager's slot, the screen and the service stay
                // unchanged.
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    activity.swapPlaylist(activity.playlist);
                    activity.refreshList(activity.getListView());

                    // Restore the shuffle and repeat indicators
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(
                        activity.getRepeatMode());

                    // Save the new playlist
                    activity.savePlaylist();

                    /*
                     * If we were playing the old list, switch to the new one.
                     */
                    if (shouldPlay) {
                        // shouldPlay implies audioService was non-null when it was computed.
                        activity.audioService.setPlaylist(
                            activity.playlist);
                        activity.audioService.reloadPlaylist();
                    }

                    activity.updateSeekBar();

                    // Make the time display blink if we are paused.
                    if (activity.audioService != null &&
                        activity.isPlayingCurrentPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused) {
                        // Paused playback has to blink again after the list is rebuilt.
                        if (activity.progressTimer != null) {
                            activity.progressTimer.startBlinking();
                        }
                    }
                }
            }
            // An intent has one action, so at most one of these independent checks matches.
            if ("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /*
                 * No playlist could be loaded.  Expand it.
                 */
                activity.expandPlaylist();
            }
            // Handled like PLAYLIST_LOADED, but no save is requested here, because the expand
            // intent asked the manager to save. Progress is hidden even when no playlist arrived.
            if ("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /*
                 * We expanded the playlist.
                 */
                boolean shouldPlay =
                    (activity.audioService != null &&
                     (activity.audioService.getPlaylist() == null ||
                      activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) == true));

                /*
                 * Swap the current playlist with the new one, keeping the
                 * current repeat and playlist modes.
                 */
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();
                final Playlist loadedPlaylist =
                    Audio23820_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    activity.swapPlaylist(activity.playlist);
                    activity.refreshList(activity.getListView());

                    // Restore the shuffle and repeat indicators
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(
                        activity.getRepeatMode());

                    /*
                     * If we were playing the old list, switch to the new one.
                     */
                    if (shouldPlay) {
                        activity.audioService.setPlaylist(
                            activity.playlist);
                        activity.audioService.reloadPlaylist();
                    }
                }
                activity.hideProgressAction();
            }
            if ("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                    intent.getStringExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if STATUS names no PlaylistStatus.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                    // Only expansion errors change the UI. Other statuses are ignored.
                    case ERROR_EXPANDING:
                        /*
                         * If we get an error expanding the playlist, turn off the progress indicator.
                         */
                        activity.hideProgressAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
}
