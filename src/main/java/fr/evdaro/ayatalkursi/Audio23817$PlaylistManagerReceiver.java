/*
 * Reacts to the playlist manager service's broadcasts for the Audio23817 screen. A loaded or
 * expanded playlist is read from Audio23817_PlaylistManager's static current playlist and given
 * the repeat and shuffle modes stored in preferences. It is then installed as the activity's
 * playlist, synced to the audio service and shown. A failed load starts an expansion, and an
 * expansion error ends the progress spinner.
 */
package fr.evdaro.ayatalkursi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23817$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio23817 activity;
    
    public Audio23817$PlaylistManagerReceiver(final Audio23817 activity) {
        super();
        this.activity = activity;
    }
    
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService;
            // The service is updated afterwards only when it is bound and either holds no playlist
            // or holds one isSamePlaylist-equal to the old screen playlist; a service on another
            // playlist keeps it. The test runs before activity.playlist is replaced.
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                updateService = false;
            }
            else {
                updateService = true;
            }
            // Modes are read from preferences before the swap, so the user's current choices
            // override whatever the loaded playlist carries.
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlaylistMode playlistMode = this.activity.getPlaylistMode();
            final Playlist loaded = Audio23817_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
                this.activity.playlist = loaded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                // syncWithService carries the service's current track index into the new object
                // before the list is rebuilt.
                this.activity.syncWithService(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateIndicators();
                // A loaded playlist is written back through the manager; the expanded case below
                // relies on the expand request's SAVE_AFTER_EXPANDING extra instead.
                this.activity.savePlaylist();
                if (updateService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.reloadPlaylist();
                }
                this.activity.updateSeekBar();
                // A paused player on this playlist gets the blinking overlay, as in the service
                // receiver's Paused case.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
                    this.activity.startLoadingOverlay();
                }
            }
        }
        else if ("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The playlist is rebuilt from resources; expandPlaylist shows progress until
            // PLAYLIST_EXPANDED or ERROR arrives.
            this.activity.expandPlaylist();
        }
        else if ("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService;
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                updateService = false;
            }
            else {
                updateService = true;
            }
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlaylistMode playlistMode = this.activity.getPlaylistMode();
            final Playlist expanded = Audio23817_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
                this.activity.playlist = expanded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncWithService(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateIndicators();
                if (updateService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.reloadPlaylist();
                }
            }
            // Progress is hidden even when no expanded playlist was available.
            this.activity.hideProgress();
        }
        else if (!"fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PLAYLIST_SAVED is filtered out above, so only ERROR reaches here.
            final String status = intent.getStringExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.STATUS");
            if (status != null) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the spinner, and other statuses are ignored.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING: {
                        this.activity.hideProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
