/*
 * Links an Audio23817 screen to the bound audio playback service and reconciles their playlists
 * once the connection is up. After storing the service and refreshing the seek bar, it starts the
 * loading overlay if the player is paused. The service adopts the screen's playlist when it has
 * none; when both hold the same list, the screen and its adapter switch to the service's copy
 * instead. Differing non-empty playlists are left as they are. Disconnection only clears
 * serviceBound.
 */
package fr.evdaro.ayatalkursi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlayerServiceConnection implements ServiceConnection {
    final Audio23817 audioActivity;

    AltPlayerServiceConnection(Audio23817 audio23817Activity) {
        audioActivity = audio23817Activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioActivity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        audioActivity.serviceBound = true;
        audioActivity.updateSeekBar();
        if (audioActivity.audioService.getState() == PlayerState.Paused) {
            audioActivity.startLoadingOverlay();
        }
        if (audioActivity.playlist != null && audioActivity.audioService != null) {
            Playlist playlist = audioActivity.audioService.getPlaylist();
            // Both reconciling branches reload the service playlist and turn autostart off, so
            // binding does not start playback by itself.
            if (playlist == null || playlist.getCount() == 0) {
                audioActivity.audioService.setPlaylist(audioActivity.playlist);
                audioActivity.audioService.reloadPlaylist();
                audioActivity.audioService.setAutoStart(false);
            } else if (audioActivity.playlist.isSamePlaylist(playlist)) {
                audioActivity.playlist = playlist;
                audioActivity.audioService.reloadPlaylist();
                audioActivity.audioService.setAutoStart(false);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) audioActivity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // A pending startup request plays track 0 whichever branch ran, then clears the flag
            // so a later reconnection does not restart playback.
            if (audioActivity.startupPending) {
                audioActivity.playTrack(0);
                audioActivity.startupPending = false;
            }
        }
        audioActivity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioActivity.serviceBound = false;
    }
}
