/*
 * Links a bound Audio23819 screen to AudioService. On connect it stores the service on the screen,
 * marks it bound and refreshes the seek bar. It starts the time blinking if playback is paused,
 * reconciles the screen's playlist with the service's, runs the pending first-track play and
 * updates the mode indicators. On disconnect it only clears the bound flag.
 */
package fr.evdaro.ayatalkursi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
    final Audio23819 audioActivity;

    AudioServiceConnection2(Audio23819 audio23819Activity) {
        audioActivity = audio23819Activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to ServiceBinder, so this connection works only with a service whose
        // onBind returns one.
        audioActivity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        audioActivity.serviceBound = true;
        audioActivity.updateSeekBar();
        if (audioActivity.audioService.getState() == PlayerState.Paused) {
            Audio23819.startTimeBlinking(audioActivity);
        }
        if (audioActivity.playlist != null) {
            Playlist playlist = audioActivity.audioService.getPlaylist();
            // A service without a playlist adopts this screen's; one holding the same list lends
            // its copy to the screen, so both keep the same index and order.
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
            // Checked only when the screen has a playlist. The flag is cleared after the play, so
            // the first track is started once.
            if (audioActivity.pendingListScroll) {
                Audio23819.playFirstTrack(audioActivity);
                Audio23819.clearPendingListScroll(audioActivity);
            }
        }
        Audio23819.updateModeIndicators(audioActivity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioActivity.serviceBound = false;
    }
}
