/*
 * Keeps one MediaPlayer, the handed-over playlist, the current track and a PlayerState, and drives
 * them from the action intents in onStartCommand. play, previous and next choose the playlist
 * index, and prepareTrack loads that track asynchronously. onPrepared then starts it, onCompletion
 * asks the playlist for the following track, and onError fails. Every state change goes out as a
 * STATE_CHANGED broadcast through setState; track changes, seeks and errors get their own
 * broadcasts. Screens bind through ServiceBinder to read the state and set the playlist.
 */
package fr.evdaro.ayatalkursi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, one MediaPlayer for all tracks, and tells the screens
 * what it does by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;

    public String getPlayAction() {
        return "fr.evdaro.ayatalkursi.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "fr.evdaro.ayatalkursi.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "fr.evdaro.ayatalkursi.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "fr.evdaro.ayatalkursi.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "fr.evdaro.ayatalkursi.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Index, order and modes are read from the held playlist each time the service moves, so
     * there is nothing to re-read here.
     */
    public void reloadPlaylist() {
    }

    /**
     * A track starts only from the play intent, so auto-start is always off.
     */
    public void setAutoStart(boolean autoStart) {
    }

    public PlayerState getState() {
        return this.state;
    }

    public boolean isIdle() {
        return this.state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isStreaming() {
        return this.currentItem != null && this.currentItem.isRemote();
    }

    public boolean isPrepared() {
        return this.state == PlayerState.Playing || this.state == PlayerState.Paused;
    }

    /** In milliseconds, -1 when unknown. */
    public int getDuration() {
        // Only Playing and Paused count as prepared, so the player's duration is never asked while
        // Preparing or Stopped.
        return this.isPrepared() ? this.mediaPlayer.getDuration() : -1;
    }

    /** In milliseconds, -1 when unknown. */
    public int getPosition() {
        return this.isPrepared() ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return this.currentItem != null ? this.currentItem.getTitle() : this.getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public void seekTo(int position) {
        // The seek and its POSITION_CHANGED broadcast happen only while prepared; otherwise the
        // call does nothing.
        if (this.isPrepared()) {
            this.mediaPlayer.seekTo(position);
            Intent intent = this.newBroadcast("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED");
            intent.putExtra("fr.evdaro.ayatalkursi.extra.SEEK_POSITION", position);
            this.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
    }

    public RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public PlaylistMode getPlaylistMode() {
        return this.playlist != null ? this.playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The single player is created here and released in onDestroy. prepareTrack and stop reuse
        // it through reset.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        this.mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (this.getPlayAction().equals(action)) {
            this.play(intent.getIntExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", -1));
        }
        else if (this.getPauseAction().equals(action)) {
            // A pause takes effect only from Playing; while Preparing or Stopped it does nothing.
            if (this.state == PlayerState.Playing) {
                this.mediaPlayer.pause();
                this.setState(PlayerState.Paused);
            }
        }
        else if (this.getStopAction().equals(action)) {
            this.stop();
        }
        else if (this.getPreviousAction().equals(action)) {
            // previous and moveToNext return false when there is no track to move to, and then
            // nothing changes.
            if (this.playlist != null && this.playlist.previous()) {
                this.prepareTrack();
            }
        }
        else if (this.getNextAction().equals(action)) {
            if (this.playlist != null && this.playlist.moveToNext(AdvanceMode.MANUAL)) {
                this.prepareTrack();
            }
        }
        // Not sticky: if the process is killed, Android does not restart the service with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * -1 plays the playlist's current track. The paused track resumes where it was.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, a missing TRACK_INDEX gives -1, which becomes the playlist's current
            // index. An index the playlist rejects falls back to the first track.
            index = this.playlist.getCurrentIndex();
        }
        if (!this.playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resuming needs both Paused and the same uri at the chosen index. A different track, or
        // the same one while stopped, is prepared again from its start.
        if (this.state == PlayerState.Paused && AudioItem.areSame(this.playlist.getItem(index), this.currentItem)) {
            this.mediaPlayer.start();
            this.setState(PlayerState.Playing);
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.prepareTrack();
    }

    private void prepareTrack() {
        // reset returns the player to the idle state, the only state setDataSource accepts,
        // whatever was loaded or playing before.
        this.mediaPlayer.reset();
        this.currentItem = this.playlist.getCurrentItem();
        // A playlist with no current item stops the player instead of loading anything.
        if (this.currentItem == null) {
            this.setState(PlayerState.Stopped);
            return;
        }
        this.sendBroadcast(this.newBroadcast("fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED"));
        Intent intent = this.newBroadcast("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("fr.evdaro.ayatalkursi.extra.NOW_PLAYING_TEXT", this.getNowPlayingText());
        this.sendBroadcast(intent);
        try {
            if (this.currentItem.isAsset()) {
                String folder = this.playlist.getFolder();
                // An asset path is the uri under the playlist folder: folder "audio" and uri
                // "01.mp3" give "audio/01.mp3". With no folder, the uri is used as it is.
                String path = (folder == null || folder.length() == 0) ? this.currentItem.getUri() : folder + "/" + this.currentItem.getUri();
                AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else {
                this.mediaPlayer.setDataSource(this.currentItem.getUri());
            }
            // Preparing is announced before prepareAsync. The outcome arrives later through
            // onPrepared or onError.
            this.setState(PlayerState.Preparing);
            this.mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            // An asset that cannot be opened, or a rejected data source, ends in fail, which stops
            // playback and reports the track title.
            this.fail();
        }
    }

    private void stop() {
        // The current item is cleared, so afterwards getNowPlayingText falls back to the no-track
        // text.
        this.mediaPlayer.reset();
        this.currentItem = null;
        this.setState(PlayerState.Stopped);
    }

    /**
     * Stopped goes out before the error, so the screens show the message instead of clearing the
     * title.
     */
    private void fail() {
        // The message is built before stop, while currentItem still names the failed track.
        String message = this.getString(R.string.unable_to_play, this.getNowPlayingText());
        this.stop();
        Intent intent = this.newBroadcast("fr.evdaro.ayatalkursi.broadcast.ERROR");
        intent.putExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE", message);
        this.sendBroadcast(intent);
    }

    private void setState(PlayerState state) {
        this.state = state;
        Intent intent = this.newBroadcast("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED");
        intent.putExtra("fr.evdaro.ayatalkursi.extra.STATE", state.name());
        this.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reached only after prepareAsync succeeds; the Playing state makes position and duration
        // readable.
        mediaPlayer.start();
        this.setState(PlayerState.Playing);
    }

    /**
     * The playlist's repeat mode decides: the same track again, the next one, or a stop after the
     * last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (this.playlist != null && this.playlist.moveToNext(AdvanceMode.COMPLETED)) {
            this.prepareTrack();
        }
        else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
