package fr.evdaro.ayatalkursi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio23818 audioActivity;

    AudioServiceConnection(Audio23818 audio23818Activity) {
        audioActivity = audio23818Activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to ServiceBinder, so this works only with an in-process service of
        // that type.
        audioActivity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        audioActivity.serviceBound = true;
        audioActivity.updateSeekBar();
        Audio23818.syncPlaybackState();
        // A service that is already paused gets its paused state reflected in the UI right after
        // binding.
        if (audioActivity.audioService.getState() == PlayerState.Paused) {
            Audio23818.showPausedState(audioActivity);
        }
        if (audioActivity.playlist != null && audioActivity.audioService != null) {
            Playlist playlist = audioActivity.audioService.getPlaylist();
            // If the service has no playlist or an empty one, it adopts this activity's playlist.
            if (playlist == null || playlist.getCount() == 0) {
                audioActivity.audioService.setPlaylist(audioActivity.playlist);
                audioActivity.audioService.refreshPlaylist();
                audioActivity.audioService.setPlaylistKey(Audio23818.getPlaylistKey());
            } else if (audioActivity.playlist.isEquivalent(playlist)) {
                audioActivity.playlist = playlist;
                audioActivity.audioService.refreshPlaylist();
                audioActivity.audioService.setPlaylistKey(Audio23818.getPlaylistKey());
                Audio23818.getPlaylistKey();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) audioActivity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Audio23818.getPlaylistKey();
            // A pending startup request runs only after the playlist has been reconciled with the
            // service.
            if (audioActivity.startupPending) {
                Audio23818.handleStartupRequest(audioActivity);
                Audio23818.applyStartupState(audioActivity);
            }
        }
        Audio23818.refreshControls(audioActivity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the bound flag is cleared. audioService keeps its last reference.
        audioActivity.serviceBound = false;
    }
}
