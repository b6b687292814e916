/*
 * Applies the playlist manager's results to the screen. When a load or an expansion finishes, it
 * takes the playlist the manager left in its static slot and re-applies the stored repeat and
 * shuffle modes. It then hands that playlist to the audio service and redraws the list and mode
 * indicators; only the load path also saves it. A failed load starts an expansion, and an
 * expansion error stops the refresh spinner.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23819$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio23819 activity;

    public Audio23819$PlaylistManagerReceiver(Audio23819 audioActivity) {
        super();
        activity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean previousPlaylistSame = false;

            // Checked before the playlist is replaced, since isSamePlaylist must compare with the
            // old local playlist. A service with no playlist also counts as the same.
            if (activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService
                            .getPlaylist().isSamePlaylist(activity.playlist))) {
                previousPlaylistSame = true;
            }

            // preserve user-chosen shuffle and repeat modes
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Reads the manager's static slot, which expandPlaylist and savePlaylist also fill; a
            // null result leaves the screen's current playlist in place.
            Playlist loadedPlaylist = Audio23819_PlaylistManager
                    .getLoadedPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // The service hand-over runs before showPlaylist, so the rows are drawn with the
                // current index and player state already copied onto the new playlist.
                Audio23819.handPlaylistToService(activity, activity.playlist);
                Audio23819.showPlaylist(activity, activity.getListView());
                Audio23819.updateModeIndicators(activity);
                // Writes the freshly loaded playlist back through the manager's SAVE action.
                activity.savePlaylist();

                // previousPlaylistSame can be true only when audioService was non-null, which
                // guards this dereference. The service gets the playlist again even if
                // handPlaylistToService returned early.
                if (previousPlaylistSame == true) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reloadPlaylist();
                }

                activity.updateSeekBar();

                // A track left paused keeps its time label blinking after the reload.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.progressController != null) {
                        activity.progressController.startBlinking();
                    }
                }
            }
        } else if ("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // REFRESH MANUALLY
            activity.expandPlaylist();
        } else if ("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The same steps as PLAYLIST_LOADED, but without the save, because expandPlaylist
            // already asks the manager to save after expanding, and without the seek bar and blink
            // updates.
            boolean previousPlaylistSame = false;

            if (activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService
                            .getPlaylist().isSamePlaylist(activity.playlist))) {
                previousPlaylistSame = true;
            }

            // preserve user-chosen shuffle and repeat modes
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            Playlist loadedPlaylist = Audio23819_PlaylistManager
                    .getLoadedPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                Audio23819.handPlaylistToService(activity, activity.playlist);
                Audio23819.showPlaylist(activity, activity.getListView());
                Audio23819.updateModeIndicators(activity);

                if (previousPlaylistSame == true) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reloadPlaylist();
                }
            }
            // The spinner is hidden even when no expanded playlist was available.
            activity.hideRefreshing();
        } else if ("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent
                    .getStringExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws for a status name outside PlaylistStatus; every status other than
                // ERROR_EXPANDING is ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshing();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
