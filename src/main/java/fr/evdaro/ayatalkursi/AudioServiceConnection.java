/*
 * Binds an Audio23820 screen to the audio playback service and aligns the two when the connection
 * comes up. It stores the service reference and refreshes the seek bar, and starts the progress
 * timer blinking if the player is paused. It then reconciles the playlists, plays track 0 once if
 * autoPlay is pending, and redraws the shuffle and repeat indicators from the current modes.
 * Disconnection only clears bindingActive.
 */
package fr.evdaro.ayatalkursi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio23820 audioActivity;

    AudioServiceConnection(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioActivity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        audioActivity.bindingActive = true;
        audioActivity.updateSeekBar();
        if (audioActivity.audioService.getState() == PlayerState.Paused) {
            audioActivity.progressTimer.startBlinking();
        }
        if (audioActivity.playlist != null) {
            Playlist playlist = audioActivity.audioService.getPlaylist();
            // A service without a playlist adopts this screen's; one holding the same list lends
            // its copy to the screen, so both keep the same index and order.
            if (playlist == null || playlist.getCount() == 0) {
                audioActivity.audioService.setPlaylist(audioActivity.playlist);
                // Reloading with autostart off loads the list without starting playback.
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
            // This runs whenever the screen has a playlist, even if the service keeps a different
            // one. It clears autoPlay so later connections do not replay track 0.
            if (audioActivity.autoPlay) {
                audioActivity.playTrack(0);
                audioActivity.autoPlay = false;
            }
        }
        audioActivity.updateShuffleIndicator(audioActivity.getPlaylistMode());
        audioActivity.updateRepeatIndicator(audioActivity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioActivity.bindingActive = false;
    }
}
