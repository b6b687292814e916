package fr.evdaro.ayatalkursi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of one playlist and controls the shared AudioService through start intents. The
 * seek bar, time displays, play/pause buttons and list rows mirror the service's state, but only
 * while the service plays a playlist with the same source as this one. Playback lives in the
 * service, so it keeps going after this activity unbinds in onStop.
 */
public class Audio23820 extends SherlockListActivity
    implements View.OnClickListener {

    /** Theme helper. */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /** Currently selected theme. */
    int themeId = -1;

    /** ID of the Refresh action in the action bar. */
    private MenuItem refreshItem;

    /**
     * Whether to start the progress animation as soon as
     * refreshItem is ready.
     */
    private boolean showProgress;

    /** Position to save. */
    private int listOffset;

    /** List state saved for restoration when activity returns to the foreground. */
    private Parcelable listState;

    /** Type of player to use. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Current time display. */
    TextView timeCurrent;

    /** Total time display. */
    private TextView timeTotal;

    /** Seek bar. */
    SeekBar seekBar;

    /** Track name/status text. */
    private TextView trackTitleView;

    /** Track list. */
    Playlist playlist;

    /** Makes the current time display blink while paused. */
    LoadingOverlay progressTimer = new LoadingOverlay(new ProgressTimerCallback(this));

    /** Background image. */
    private ImageView backgroundImage;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Track selected for track information dialog. */
    AudioItem trackInfoItem;

    /** Shows a Toast. */
    private Toast toast = null;

    /** Whether the playlist resources can be expanded. */
    private boolean playlistExpandable;

    /**
     * Set to true in onRetainNonConfigurationInstance() when a configuration
     * change is under way.
     */
    private boolean retainingConfig;

    /** Connection to the audio service. */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /** The audio service. */
    AudioService audioService;

    /** The audio cache service. */
    AudioCacheService cacheService;

    /** Whether the audio service is bound. */
    boolean bindingActive = false;

    /** Whether the audio cache service is bound. */
    boolean cacheBindingActive;

    /** Prevent bindService() from being called multiple times. */
    private boolean bindRequested = false;

    /** Receives state change notices from the media player. */
    private Audio23820$AudioServiceReceiver audioServiceReceiver;

    /** Receives notifications that the ringtone has been set. */
    private Audio23820$SetRingtoneReceiver ringtoneReceiver;

    /** Receives notifications from the playlist manager. */
    private Audio23820$PlaylistManagerReceiver playlistReceiver;

    /** Current status text. */
    String statusText;

    /** Indicates whether ringtone is enabled ("Set as Ringtone" context menu item). */
    private boolean ringtoneEnabled = true;

    /** Indicates whether notification sound is enabled ("Set as Notification Sound" context menu item). */
    private boolean notificationEnabled = true;

    /** Indicates whether alarm sound is enabled ("Set as Alarm" context menu item). */
    private boolean alarmEnabled = true;

    /** Indicates whether sharing is enabled ("Share..." context menu item). */
    private boolean shareEnabled = true;

    /** Indicates whether sharing is enabled via the action bar (Share menu item at top). */
    private boolean shareMenuEnabled = true;

    boolean blinkVisible = false;

    /** Handler used for various callbacks. */
    private final Handler handler = new Handler();

    /** Rotation at the time of onCreate(). */
    private int rotation = -1;

    /** Runnable to update the seek bar. */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /** Whether we need refresh action on ActionBar. */
    private boolean needRefreshAction;

    /** Information for the track info dialog. */
    boolean showingTrackInfo;

    /** Save scroll position because when we rotate the scroller holds the last known position */
    int trackInfoScrollY;

    /** Information about track currently being displayed in track info dialog. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;

    /** View shown in the track info dialog. */
    private View trackInfoView;

    /** Worker thread to load metadata and get track information. */
    DecodeTask trackInfoTask;

    /** AsyncTask to load the playlist. */
    private SyncCacheTask loadTask;

    /** Whether to start playing the first track once the list has been refreshed. */
    boolean autoPlay;

    PendingTask audioCache;

    /**
     * Converts a AudioItem title to be used in sharing.
     * @param item A AudioItem representing the current track.
     * @return A string describing the track.
     */
    private String describeItem(AudioItem item) {
        // Builds the text for sharing a track. For example, title "Song", artist "A", album "B"
        // and year "1999" give "Song (A, B, 1999)". With only album and year it gives "Song (B,
        // 1999)", and with only the year, "Song (1999)".
        String s = "";
        if (item != null) {
            s = item.getTitle();
            // Artist, album, year and URL are used only when there is a title. Without a title the
            // URI alone describes the track.
            if (s != null && s.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                /*
                 * If we have at least one of artist, album, and year, add
                 * the available data in parentheses.  Artist takes
                 * priority.  If there is no artist, album takes priority.
                 */
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one detail is present, so a bare
                // title never gets "()".
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                /*
                 * If the track has an associated URL, append it after
                 * adding a space.
                 */
                if (item.isRemote()) {
                    // The space keeps the URL apart from the title, as in "Song (A) <uri>".
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.getUri();
                }
            }
            else {
                /*
                 * Don't have a track title.  Use the file name if there is
                 * one, otherwise describe as nothing.
                 */
                final String filename = item.getUri();
                // A null or empty URI leaves the description empty before it is formatted.
                if (filename != null && filename.length() > 0) {
                    s = item.getUri();
                }
                else {
                    s = "";
                }
            }
        }
        // Every path goes through the listening_to format, including a null item, which formats an
        // empty argument.
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Starts the progress action.
     */
    private void showProgressAction() {
        // refreshItem exists only after onCreateOptionsMenu has run. Until then the request is
        // kept in showProgress, and onCreateOptionsMenu starts the progress when the menu is
        // built.
        if (refreshItem != null) {
            // Change refresh icon to progress
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            // The request has been carried out, so a later menu rebuild must not start it again.
            showProgress = false;
        }
        else {
            /*
             * Don't have refresh item.  The options menu might not be
             * ready.  Set a flag indicating that we have to start the
             * progress action when it is ready.
             */
            showProgress = true;
        }
    }

    /**
     * Cancels a progress action.
     */
    final void hideProgressAction() {
        // Removing the action view brings back the normal refresh icon.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Cleared even when there is no menu yet, so a deferred request is dropped as well.
        showProgress = false;
    }

    /**
     * Updates the seek bar on the UI thread.  Called when a new track is bound
     * or when a stopped track is played again.
     */
    final void updateSeekBar() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar works only while the service plays this activity's playlist. Otherwise it is
            // disabled, so it cannot seek a track from another playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only after its view was released, which happens in
                    // playTrack and onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known, and the display shows 0:00 instead.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The once-a-second updater is started only while playing. A paused or
                        // prepared-but-idle track leaves the bar still.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // No track playing.  Zero out seek bar and progress.
                    seekBar.setProgress(0);
                }
                // The listener is attached only while the bar is enabled for this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                // The button state also depends on isPlayingCurrentPlaylist, inside
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows a Toast with the indicated message.  The Toast is displayed
     * immediately if there is no active Toast, otherwise, its message is
     * replaced.
     * @param message The message to show.
     */
    private void showMessage(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick successive messages replace its text instead of
            // queueing up behind each other.
            if (toast == null) {
                toast = Toast.makeText(this, "",
                                       Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the play/pause buttons.
     * @param playing <code>true</code> if playing, <code>false</code> if not
     * playing.
     */
    void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing and its playlist has this playlist's
        // source. While another playlist plays, this screen shows play.
        boolean isPlayingPlaylist = playing && isPlayingCurrentPlaylist();
        // The layout may lack either button, so each one is looked up lazily and null-checked.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Indicates whether the given track is in the local cache.
     * @param uri URI of the track.
     * @return true if the cached file exists.
     */
    boolean isCached(String uri) {
        // Returns false when the cache service is not bound or the URI is null or empty. Otherwise
        // it checks whether the file at the service's cache path exists.
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Plays the selected track.  Called when the user selects a track in
     * the list.
     * @param index The index of the selected track in the currently loaded
     * playlist.
     */
    void playTrack(int index) {
        // The selection is recorded even without a bound service, so a later Play starts from this
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The index is used on the adapter and on the playlist alike, so adapter rows and playlist
        // indexes must line up.
        final AudioItem item =
            (AudioItem)getListAdapter().getItem(index);
        // Without a bound service nothing is started, and only the selection changes.
        if (item != null && audioService != null) {
            /*
             * Start the service before we bind so it will continue to play
             * the music after we stop the activity.
             */
            audioService.setPlaylist(playlist);
            audioService.reloadPlaylist();
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the track title view so it is looked up again
            trackTitleView = null;

            /*
             * Bind to the service so we can update text, enable/disable
             * buttons, etc., in response to messages from the service.
             */
            if (!bindingActive) {
                // Set before binding, so onStart does not issue a second bindService while the
                // connection is still pending.
                bindRequested = true;
                bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound to the service, just refresh the seek bar.
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a new playlist to the audio service, keeping the track that is
     * currently playing selected if it is found in the new playlist.
     * @param newPlaylist The new playlist.
     */
    void swapPlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or with a null new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's playlist, the new playlist keeps
                // its own current index and only takes the player state.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playlist from a different source is left alone. The new playlist
                    // is not handed to the service at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index equals the
                    // item the service is playing. Otherwise the playing item is searched for in
                    // the new playlist, first by equality and then by URI.
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index),
                                               audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        }
                        else {
                            // No item is playing, so no position is carried over.
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows of the new list show playing or paused
                // correctly.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // The new playlist is also handed over when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.reloadPlaylist();
        }
    }

    /**
     * Sets the text of the total time display.
     * @param text The new total time text.
     */
    private void setTotalTimeText(String text) {
        // Cached lookup. The layout may omit the view, in which case the text is dropped.
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * Sets the current time text.
     * @param text The current time text.
     */
    void setCurrentTimeText(String text) {
        // Cached lookup. The layout may omit the view, in which case the text is dropped.
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Sets the track name/status text.
     * @param title The new text for the track name/status display.
     */
    final void setTrackTitle(String title) {
        // Stored before the view lookup, so onSaveInstanceState keeps the text even when the view
        // is missing.
        statusText = title;
        // onStop and playTrack null this view, forcing a fresh lookup here.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    final void expandPlaylist() {
        // The playlist manager takes the playlist from its static slot, not from the intent.
        // setLoadedPlaylist must therefore run before startService.
        Intent expandIntent = new Intent("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.action.EXPAND",
                                         null, getApplicationContext(), Audio23820_PlaylistManager.class);

        // Create the playlist that the playlist manager will expand
        PlaylistBuilder builder = new PlaylistBuilder(this);
        // Built without setResources. The resource array IDs travel in the intent extras instead,
        // for the manager to expand.
        Playlist newPlaylist = builder.setFolder("Audio23820/playlist_233669_62321_23820")
            .setLoadMode(LoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (newPlaylist != null) {
            // Hand the playlist to the playlist manager
            Audio23820_PlaylistManager.setLoadedPlaylist(newPlaylist);

            expandIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILES_RES_ID",
                                  R.array.Audio23820_track_files);
            expandIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.TITLES_RES_ID",
                                  R.array.Audio23820_track_titles);
            expandIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                  R.array.Audio23820_track_descriptions);
            expandIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                  R.array.Audio23820_track_types);
            expandIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME",
                                  "Audio23820_playlist.json");
            // The manager writes the result to the same JSON file that loadPlaylistWithMaxAge and
            // savePlaylist use.
            expandIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            // The progress started below is hidden by PlaylistManagerReceiver, on
            // PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
            startService(expandIntent);

            // Show progress
            showProgressAction();
        }
        else {
            // Show expansion failed Toast
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                           Toast.LENGTH_LONG).show();
            // Refresh list with original playlist
            refreshList(getListView());
        }
    }

    /**
     * Gets the repeat mode.
     * @return The current repeat mode.
     */
    final RepeatMode getRepeatMode() {
        // The stored preference wins, and OFF is the default when nothing is stored. valueOf
        // throws IllegalArgumentException if the stored name is not a RepeatMode.
        RepeatMode mode = null;
        SharedPreferences prefs =
        getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                      RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the playlist mode.
     * @return The current playlist mode.
     */
    final PlaylistMode getPlaylistMode() {
        // The stored preference wins, and SEQUENTIAL is the default when nothing is stored.
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistMode.
        // setPlaylistMode writes this same preferences file.
        PlaylistMode mode = null;
        SharedPreferences prefs =
            getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                                PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position, current track and state. Should be called
     * when we are about to expand the playlist or pause the activity so
     * when we are restarted we can restore the same position, current track
     * and state.
     */
    private void saveListPosition() {
        /* Save the current list position */
        int index = getListView().getFirstVisiblePosition();
        // Child 0 is the first visible row. Its top offset is negative when the row is partly
        // scrolled off, and refreshList passes it to setSelectionFromTop to restore the exact
        // pixel position.
        View firstRow = getListView().getChildAt(0);
        int top = (firstRow == null) ? 0 : firstRow.getTop();

        // These are activity-private preferences, separate from the shared file that holds the
        // repeat and playlist modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Player state and current track are stored only when a playlist exists. The list
                // position is always stored.
                if (playlist != null) {
                    editor.putString("playerState",
                                     playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit() writes synchronously, so the values are stored before onPause or the
                // expansion continues.
                editor.commit();
            }
        }
    }

    /**
     * Indicates whether the service is currently playing the current playlist.
     * @return true if the service is currently playing the current playlist.
     */
    final boolean isPlayingCurrentPlaylist() {
        // Compares by source, not identity, so a reloaded or expanded copy of the same playlist
        // still counts as current.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Indicates whether the device has telephone service.  If not, we can't
     * set ringtones, etc.
     * @return true if the device has telephone service.
     */
    private boolean hasPhoneService() {
        boolean found = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have phone service, so the ringtone
        // options stay available.
        if (telephonyManager == null) {
            found = true; // Just in case
        }
        else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            found = true;
        }
        return found;
    }

    /**
     * Creates an intent that can be used by the application to share a message describing
     * what we are listening to.
     * @return The share Intent.
     */
    private Intent createShareIntent() {
        Intent shareIntent;
        String shareString = "";

        // Uses the service's now-playing text only when a track is prepared. The no_track
        // placeholder is never shared.
        if (audioService != null && audioService.isPrepared()) {
            // Get track title from media player
            final String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
                shareString = getString(R.string.listening_to, title);
            }

            // Add track URI if there is one
            AudioItem curTrack = audioService.getCurrentItem();
            if (curTrack != null) {
                if (curTrack.isRemote()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += curTrack.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            /*
             * Not playing, but we have a playlist.  Use the selected item.
             */
            shareString = describeItem(playlist.getCurrentItem());
        }

        /*
         * If for some reason we don't have a synopsis, fall back to the
         * application title.
         */
        if (shareString.length() == 0) {
            // With nothing else to describe, the message names the application title instead.
            shareString = getString(R.string.listening_to,
                        ActivityUtils.getAppName(this, themeId));
        }

        /* Now we have a synopsis.  Create the share intent. */
        shareIntent = new Intent(Intent.ACTION_SEND);
        // Plain text, so any app that accepts ACTION_SEND text can receive it.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

        return shareIntent;
    }

    /**
     * Called when the activity is first created and every time it starts a new instance.
     * @param icicle The previous instance.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // The control panel is inflated before any control is looked up. The buttons below would
        // otherwise not be found.
        super.onCreate(icicle);

        // Set the list layout
        setContentView(R.layout.audio_list);

        // Inflate the default player control panel
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub gets no player controls, and every later lookup of them
        // returns null.
        if (stub != null) {
            // Set the layout resource ID
            stub.setLayoutResource(R.layout.music_controls);

            // Keep the inflated layout's own ID
            stub.setInflatedId(View.NO_ID);

            // Inflate
            View inflated = stub.inflate();
            // With no inflated view the stub is hidden, so it takes up no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle =
                    (TextView)inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // If the color cannot be parsed, the title keeps the layout's color.
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        /* Invalid color, ignore */
                    }
                }
            }
        }

        // The play, pause, previous, next, shuffle and repeat controls all go to onClick. Each one
        // is null-checked because the layout may omit it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next =(ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final View shuffleIndicatorBox =
            findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }
        final View repeatIndicatorBox =
            findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        // -1 means no theme has been chosen yet, so the ID is looked up only once per instance.
        if (themeId == -1) {
            themeId = ActivityUtils.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityUtils.setupActionBar(actionBar, false, themeHelper.getSetting(this, "list"));
            ActivityUtils.applyTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Set the background image
        backgroundImage =
            (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage, getResources(), R.drawable.audio23820_background_image);
        }

        /* Declare and initialize (as needed) locals for saved instance values */
        boolean gettingTrackInfo = false;

        // Restores the values written by onSaveInstanceState, so the keys on both sides must
        // match.
        if (icicle != null) {
            // Restore any requested track info dialog
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved track means a track info load was in progress when the state was saved.
                gettingTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // Only a saved non-null title is restored, which keeps the layout's text on a fresh
            // start.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create. Only a later explicit request makes refreshList start playback.
        autoPlay = false;

        /*
         * See if we need to sync with PlaylistManager.
         */
        if (!Audio23820_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the playlist can be expanded is derived from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio23820_track_types, R.array.Audio23820_track_files);

            if (playlistExpandable == true) {
                // Expandable playlists get the Refresh action, which triggers expandPlaylist.
                needRefreshAction = true;

                /*
                 * If we are not restoring track info, load the playlist only
                 * if the saved playlist is older than the maximum age.
                 */
                if (showingTrackInfo || gettingTrackInfo) {
                    // A restored track info dialog passes a maximum age of 0. Otherwise the limit
                    // is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                    loadPlaylistWithMaxAge(0);
                }
                else {
                    loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
                }
            }
            else {
                // Create the playlist locally from the resources.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // A playlist that cannot be expanded is built straight from the resource arrays
                // and shown at once, without the playlist manager.
                playlist = builder.setFolder("Audio23820/playlist_233669_62321_23820")
                    .setResources(this,
                       R.array.Audio23820_track_files,
                       R.array.Audio23820_track_titles,
                       R.array.Audio23820_track_descriptions,
                       R.array.Audio23820_track_types)
                    .setLoadMode(LoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();

                // Refresh the list
                refreshList(listView);
            }
        }
        else {
            // The playlist manager is busy.  Don't do this if we are restoring from a saved instance.
            if (icicle == null) {
                // Computed only on a fresh start. After a restore, the flags already came from the
                // saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio23820_track_types, R.array.Audio23820_track_files);
                needRefreshAction = playlistExpandable;
            }

            /*
             * If we were in the middle of expanding, show the progress action.
             */
            if (Audio23820_PlaylistManager.isExpanding(this)) {
                // Keeps the progress indicator showing across a recreate while the expansion is
                // still running.
                showProgressAction();
            }
        }

        // Lets the volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycle.onCreate(this);
        ActivityUtils.init(this);

        final WindowManager windowManager =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, so the rotation stays -1 in that case.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Called when a context menu is created.
     * @param menu The context menu.
     * @param v The view from which the menu was called.
     * @param menuInfo Information about the context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The group IDs match the cases in onContextItemSelected: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info. The item ID holds the list position, and listOffset is
        // added again when the item is selected.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Set title
        final int index = info.position + listOffset;
        // An index that is not in the playlist leaves the menu with no items of its own.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Group 6: track info
                menu.add(6, info.position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with telephony.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, info.position, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a dialog is created.
     * @param id The dialog's ID.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog IDs: 0 is About, 2 is track info and 3 is the loading progress. Showing 3 starts
        // the load in onPrepareDialog, and the result later fills 2.
        Dialog dialog = null;

        switch (id) {
        case 0:
            // About dialog
            dialog = AboutDialogs.createAboutDialog(this);
            break;

        case 2:
            /*
             * Track info dialog.  Inflate the view we'll pass as the dialog.
             * We will fill the UI items in onPrepareDialog.
             */
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                                   new TrackInfoOkListener(this))
                .setOnCancelListener(new TrackInfoCancelListener(this))
                .create();
            break;

        case 3:
            /*
             * Loading track info dialog.  Loading starts in
             * onPrepareDialog.
             */
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog is handled by ProgressCancelListener.
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Creates the options menu.
     * @param menu The menu to populate.
     * @return true if the menu was populated, false on error.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The list menu is inflated first, and the default menu is appended at the end of this
        // method.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // The share intent is built once, when the menu is created. It reflects the state
                // at that moment, not later track changes.
                final ShareActionProvider shareProvider =
                    (ShareActionProvider)shareMenuItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item handled below comes from this second menu.
        inflater.inflate(R.menu.default_options_menu, menu);

        /*
         * Indicate progress.  If we don't need refresh action, set
         * refreshItem to null and remove the item.
         */
        if (needRefreshAction) {
            // A progress request made before the menu existed is carried out here.
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showProgressAction();
            }
        }
        else {
            // Kept null so showProgressAction keeps deferring instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when this activity is no longer needed.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycle.onDestroy(this);
        super.onDestroy();

        /*
         * Stop any track info streaming or decoding
         */
        if (trackInfoTask != null) {
            // Interrupts a running metadata or stream load so it does not outlive the activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // Detaching both drawables drops this view's references to the background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Called when a context menu item has been selected.
     * @param item The context menu item that was selected.
     * @return true if the item was processed.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = true;

        // The item ID is the list position that onCreateContextMenu passed to menu.add.
        int position = item.getItemId();
        // -1 is not a row position, so the item goes to the superclass.
        if (position != -1) {
            // Adjust the selected item's position by the offset of the first item
            position += listOffset;
            // Groups 1 to 4 and 6 match onCreateContextMenu. Groups 11 to 19 handle cache and
            // playback items that use the same position convention.
            switch (item.getGroupId()) {
            case 6:
                // Get information about the track
                if (playlist != null) {
                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                    // reads it to start the load.
                    final AudioItem audioItem =
                        playlist.getItem(position);
                    if (audioItem != null) {
                        final AudioStream trackType =
                            audioItem.getTrackType();
                        if (trackType.isLiveStream()) {
                            // URI is a stream.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                        else {
                            // URI is a file of some sort.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

            case 1:
                // Each action checks its enable flag again before acting.
                if (ringtoneEnabled) {
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    setTrackAs(position,
                               RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    setTrackAs(position,
                               RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String synopsis = describeItem(audioItem);

                            /*
                             * If for some reason we don't have a synopsis, fall
                             * back to the application title.
                             */
                            if (synopsis.length() == 0) {
                                // With no description available, the message names the application
                                // title instead.
                                synopsis = getString(R.string.listening_to,
                                                     ActivityUtils.getAppName(this, themeId));
                            }

                            /* Now we have a synopsis.  Create the share intent. */
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, synopsis);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }

                    /* Start the activity */
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download to the cache and play
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams are downloaded.
                    if (cacheItem != null &&
                        cacheItem.isDownloadable() &&
                        !cacheItem.getTrackType().isLiveStream()) {
                        // A bound cache service is called directly. Without one, a DOWNLOAD intent
                        // starts the service, and AUTOPLAY is true here so the track plays once it
                        // is cached.
                        if (cacheService != null) {
                            cacheService.download(cacheItem.getUri(), false, true);
                        }
                        else {
                            final Intent intent =
                                new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI",
                                            cacheItem.getUri());
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            case 12:
                // Download to the cache
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null &&
                        cacheItem.isDownloadable() &&
                        !cacheItem.getTrackType().isLiveStream()) {
                        // Same as group 11, but AUTOPLAY is false, so the track is only
                        // downloaded.
                        if (cacheService != null) {
                            cacheService.download(cacheItem.getUri(), false, false);
                        }
                        else {
                            final Intent intent =
                                new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI",
                                            cacheItem.getUri());
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel a download
                if (playlist != null && cacheService != null) {
                    final AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.getUri());
                    }
                }
                break;

            case 14:
                playTrack(position);
                break;

            case 15:
                playTrack(position);
                break;

            // Pauses only when the row is the current track of the playlist the service is
            // playing.
            case 16:
                // Pause
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.reloadPlaylist();
                    audioService.setAutoStart(false);
                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stops only when the row is the current track of the playlist the service is playing.
            case 17:
                // Stop
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.reloadPlaylist();
                    audioService.setAutoStart(false);
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Reset the playback position
                if (audioService != null &&
                    playlist != null) {
                    // For the playing track, the player seeks to 0 and the cached progress is
                    // cleared. For any other track, only the cached progress is cleared, which
                    // needs a bound cache service.
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.reloadPlaylist();
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        updateList = true;
                    }
                    // The rows are redrawn because they show the saved progress.
                    if (updateList) {
                        BaseAdapter adapter =
                            (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete from the cache
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        // A bound cache service deletes the item directly. Otherwise a DELETE
                        // intent starts the service.
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.getUri());
                        }
                        else {
                            final Intent intent =
                                new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI",
                                            cacheItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                processed = false;
                break;
            }
        }
        else {
            processed = false;
        }

        // Anything not handled here, including a position of -1, goes to the superclass.
        if (!processed) {
            // Didn't handle locally.  Hand off to the super method
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Sets the selected track as the ringtone, notification sound or alarm.
     * @param position The position of the track in the list.
     * @param ringtoneType The type of ringtone, notification sound or alarm.
     */
    private void setTrackAs(int position, int ringtoneType) {
        // Setting a sound needs mounted external storage.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null, which shows the could-not-get-item error.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams cannot be set as a sound.
                    if (audioItem.getTrackType().isLiveStream()) {
                        /*
                         * Can't set a ringtone/notification/alarm from
                         * streams.
                         */
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeLabel(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        /*
                         * If we are trying to set a ringtone and there's no
                         * telephone service, don't bother to set it.
                         */
                        if (!hasPhoneService() &&
                            ringtoneType ==
                            RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService does the work and reports back through the
                            // RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.getFolder());
                            intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    /* No item.  Unable to set ringtone. */
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            /*
             * No external storage.  Unable to augment content database
             * with new music file.
             */
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the ringtone type.
     * @param ringtoneType Type of ringtone.
     * @return The name of the ringtone type as a string.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        // Only the three RingtoneManager types are accepted, and any other value throws. The
        // callers in this class pass only these three.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " +
                                               ringtoneType);
        }

        return label;
    }

    /**
     * Sends a message to PlaylistManager asking it to load the playlist.
     * @param maxAgeMillisecs Maximum age of the saved playlist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // NOT_LOADED leads to expandPlaylist.
        final Intent loadIntent =
            new Intent("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.action.LOAD", null, this,
                       Audio23820_PlaylistManager.class);

        loadIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME",
                            "Audio23820_playlist.json");
        loadIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Asks PlaylistManager to save the current playlist.
     */
    final void savePlaylist() {
        final Intent saveIntent =
            new Intent("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.action.SAVE", null, this,
                       Audio23820_PlaylistManager.class);
        saveIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME",
                            "Audio23820_playlist.json");
        // The manager reads the playlist from its static slot, so the slot must be set before the
        // service starts.
        Audio23820_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the current playlist in the list, restores the saved list
     * position and starts playing if requested.
     * @param listView The ListView.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            // The adapter is created once. Later calls only swap its playlist, so the list view is
            // reused.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23820));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the position stored by saveListPosition. Without one, the list starts at
            // row 0 with offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            if (autoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as idle || (active && !samePlaylist). The first track starts when the
                // service is idle or busy with another playlist, and this playlist is never
                // restarted.
                if (audioService.isIdle() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                // autoPlay is consumed even when nothing was started.
                autoPlay = false;
            }
        }
    }

    /**
     * Handles a list item's click event.  Plays the selected track.  Called
     * when the user touches an item in the playlist.
     * @param l The ListView.
     * @param v The selected view.
     * @param position The position of the selected view.
     * @param id The ID of the selected item.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position,
                                   long id) {
        /* Handle positions before the first item */
        final int index = position + listOffset;
        // Negative indexes are positions before the first track and are ignored.
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles user selection of a menu item.
     * @param item The menu item that was selected.
     * @return true if we handled the menu item, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.refresh:
            // The position is saved before expanding, so refreshList can restore it when the new
            // list arrives.
            saveListPosition();
            expandPlaylist();
            break;

        case R.id.share:
            startActivity(createShareIntent());
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            // Left unhandled so ActivityUtils and the superclass also see the shuffle item.
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Without a playlist the item is passed on instead of changing the mode.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
        }

        // Unhandled items go first to ActivityUtils and then to the superclass.
        if (!handled) {
            handled = ActivityUtils.handleOptionsItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Pauses the activity.
     */
    @Override
    protected void onPause() {
        ActivityLifecycle.onPause(this);
        super.onPause();
        // The position is saved on every pause, so it survives being stopped or killed.
        saveListPosition();

        // Cleared on every pause. onRetainNonConfigurationInstance, which runs later during a
        // configuration change, sets it again.
        retainingConfig = false;
    }

    /**
     * Called before a dialog is shown.
     * @param id The ID of the dialog.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo strings. Each empty field is hidden together with
        // its heading and divider line.
        if (id == 2) {
            /*
             * Fill the track info dialog with the metadata strings.
             */
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the ScrollView has laid out the
                                // new text.
                                scrollView.post(new ScrollToEndRunnable(this, scrollView));
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3 &&
                 trackInfoItem != null) {
            // Start loading the track information.
            final AudioItem downloadItem = trackInfoItem;
            // Live streams load through ContentLoadTask. Assets are read through MetadataTask on
            // an AssetFileDescriptor, and all other files through StreamLoadTask.
            if (downloadItem.getTrackType().isLiveStream()) {
                // URI is a stream.
                trackInfoItem = downloadItem;
                TrackInfoCallback2 contentCallback =
                    new TrackInfoCallback2(this, downloadItem);
                ContentLoadTask trackInfoTask =
                    new ContentLoadTask(contentCallback);
                this.trackInfoTask = trackInfoTask;
                trackInfoTask.execute(downloadItem.getUri());
            }
            else {
                // URI is a file of some sort.
                trackInfoItem = downloadItem;
                TrackLoadCallback callback =
                    new TrackLoadCallback(this, downloadItem);
                if (downloadItem.isAsset()) {
                    MetadataTask metadataTask =
                        new MetadataTask(callback);
                    trackInfoTask = metadataTask;
                    AssetFileDescriptor afd = null;
                    try {
                        String uri = downloadItem.getUri();
                        // Asset paths are relative to the playlist folder unless it is empty. For
                        // example, folder "f" and URI "a.mp3" give "f/a.mp3".
                        // A screen restored while its playlist still loads has none yet; its
                        // folder is the one both builders here set.
                        String folder = (playlist != null) ? playlist.getFolder()
                            : "Audio23820/playlist_233669_62321_23820";
                        if (folder != null && ! "".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        afd = getAssets().openFd(uri);
                        metadataTask.execute(afd);
                    }
                    catch (IOException ioe) {
                        // Both fields are cleared so no half-loaded track is saved. The error is
                        // reported after onPrepareDialog returns.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackErrorRunnable(this, downloadItem));
                        }
                    }
                }
                else {
                    // Not an asset, so load it as a stream.
                    StreamLoadTask streamTask =
                        new StreamLoadTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(downloadItem.getUri());
                }
            }
        }
        else if (id == 3) {
            if (handler != null) {
                // Dialog 3 with no track to load is handled by NoTrackRunnable, posted so it runs
                // after this method.
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    /**
     * Prepares the options menu every time it shows.
     * @param menu The menu that was shown.
     * @return true if processed, false otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Set radio button state to match the current mode. */
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sub = shuffleModeItem.getSubMenu();
            if (sub != null) {
                // Runs every time the menu opens, so the checked radio item follows the mode even
                // after it was changed through the indicators.
                final int subitem =
                    (getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
                     R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                final MenuItem item = sub.findItem(subitem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        /* Set radio button state to match the current repeat mode. */
        final MenuItem repeatModeItem =
            menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int menuId;

                switch (repeatMode) {
                // Any unexpected mode is shown as OFF.
                default:
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }

                final MenuItem item = sub.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restarts the activity.  If the playlist is expandable, expands or
     * reloads it depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Playlists that cannot be expanded never involve the playlist manager.
        if (playlistExpandable) {
            ActivityLifecycle.onRestart();

            PlaylistStatus status =
            Audio23820_PlaylistManager.readStatus(this);

            // EXPANDED starts a new expansion, and SAVED reloads with a one-day age limit. Any
            // other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist to refresh the UI.
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Restores the saved instance state.  This is called after onStart().
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Kept until onResume, which applies it and then clears it.
        super.onRestoreInstanceState(savedInstanceState);

        /* Restore list position if there was a change that might affect it. */
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Called when the activity returns to the foreground, runs every time it
     * gets focus.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /* Restore list position if there was a change that might affect it. */
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared so a later resume does not jump back to this position.
            listState = null;
        }

        ActivityLifecycle.onResume(this);
    }

    /**
     * Retains non-configurable data in a configuration change.
     * @return The non-configuration data.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change. onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the instance state when the activity moves to the background.
     * @param outState The instance state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(outState);

        /*
         * Save the list position.
         */
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        /*
         * Save track info state
         */
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll position is captured only while the track info dialog is showing.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                           trackInfoDescription);

        // Save progress flag
        outState.putBoolean("StartProgressWhenActionReady", showProgress);

        // Save refresh action flag
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Starts the activity.  Binds the audio service to this activity if it
     * is not already bound and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycle.onStart(this);

        // Apply the theme to the action bar
        ActionBar actionBar = getSupportActionBar();
        ActivityUtils.updateActionBar(actionBar, themeId);

        // Reread on every start, so a preference change takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we are not bound to the service, bind to it now.
        if (!bindingActive && !bindRequested) {
            bindRequested = true;

            final Intent intent =
                new Intent("fr.evdaro.ayatalkursi.audio.action.START", null,
                           this, AudioService.class);
            intent.putExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Register for audio service status broadcasts if not registered
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED");
            filter.addAction("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED");
            filter.addAction("fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED");
            filter.addAction("fr.evdaro.ayatalkursi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                new Audio23820$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, filter);
        }

        // Register for ringtone set notifications if not registered
        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.evdaro.ayatalkursi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                new Audio23820$SetRingtoneReceiver(this);
            registerReceiver(ringtoneReceiver, filter);
        }

        // Register for playlist manager notifications if not registered
        if (playlistReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                new Audio23820$PlaylistManagerReceiver(this);
            registerReceiver(playlistReceiver, filter);
        }

        /*
         * Set up the seek bar and the current time display.
         */
        updateSeekBar();
    }

    /**
     * Stops the activity.  Unbinds services and saves the playlist if it is
     * expandable.
     */
    @Override
    protected void onStop() {
        super.onStop();

        /*
         * Save the playlist only if it is expandable and the playlist
         * manager is not already saving or expanding.
         */
        if (playlistExpandable) {
            // No save is started while the manager is already saving or expanding.
            if (!Audio23820_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        /* Interrupt any pending load task. */
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        /* Unbind from the service if bound. */
        if (bindingActive) {
            // bindRequested is cleared together with the binding, so the next onStart binds again.
            unbindService(audioConnection);
            bindingActive = false;
            bindRequested = false;
        }

        /* Unregister for audio service broadcasts if registered. */
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        /* Unregister for ringtone set broadcasts if registered. */
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        /* Unregister for PlaylistManager broadcasts if registered. */
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /* Release controls. */
        trackTitleView = null;
        seekBar = null;

        /* Stop progress action */
        hideProgressAction();

        ActivityLifecycle.onStop(this);
    }

    /**
     * Called when the activity is no longer in the foreground.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Processes clicks.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play track list
                if (audioService != null) {
                    // Hands this activity's playlist to the service and starts at its current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.reloadPlaylist();
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                   this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", index);
                    intent.putExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                // Start the pause intent
                if (audioService != null) {
                    final Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                   this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Start the stop intent
                if (audioService != null) {
                    final Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Go to the previous track
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                   null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter =
                        (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Advance to the next track
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(),
                                   null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter =
                        (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                final RepeatMode repeatMode = getRepeatMode();
                // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Sets the playlist mode.
     * @param mode The new playlist mode.
     * @param message The message to display when playlist mode is changed.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // Both the local playlist and the service's playlist take the mode, so they stay in
        // agreement.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            // If shuffling on, reshuffle the playlist.
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);

            // If shuffling on, reshuffle the service's playlist.
            if (mode == PlaylistMode.SHUFFLE) {
                // Not reshuffled when the service playlist already has the local playlist's order,
                // so it is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Stored in the shared file that getPlaylistMode reads, so the mode survives restarts.
        SharedPreferences prefs =
            getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor =
                prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                                      mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Updates the shuffle indicator to reflect the current playlist mode.
     * @param mode The playlist mode.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        final ImageView indicator =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Any mode other than SHUFFLE shows the shuffle-off icon.
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().
                    getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     * @param mode The new repeat mode.
     * @param message The message to display when repeat mode is changed.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist and the shared preferences, which
        // getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs =
            getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor =
                prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                                      mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Updates the repeat indicator to reflect the current repeat mode.
     * @param mode The repeat mode.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        final ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // Any unexpected mode shows the repeat-off icon.
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                indicator.setImageDrawable(getResources().
                    getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Processes results returned from another activity.
     * @param reqCode The request code.
     * @param resultCode The result code of the invoked activity.
     * @param data Data returned by the invoked activity.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Processes clicks on the Back button.
     */
    @Override
    public void onBackPressed() {
        ActivityLifecycle.onBackPressed(this);
        super.onBackPressed();
    }
}
