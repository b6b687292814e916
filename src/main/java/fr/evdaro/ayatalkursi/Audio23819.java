/*
 * Lists the tracks named by its resource arrays and drives their playback through a bound audio
 * service. The playlist is built straight from those arrays or, for expandable tracks, requested
 * from the playlist manager service, whose results return as broadcasts to receivers registered in
 * onStart and unregistered in onStop. Row taps and control buttons become intents to the audio
 * service, whose broadcasts update the seek bar, title and buttons. A context menu adds sound,
 * share, track info, download and cache actions. Repeat and shuffle modes are kept in shared
 * preferences and copied onto both the local and the service's playlist.
 */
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

public class Audio23819 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Shared by all instances; supplies the action bar setting read in onCreate.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Stays -1 until onCreate resolves the theme; later onCreate calls on the same instance keep
     * the first value.
     */
    int themeId = -1;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private SyncCacheTask syncCacheTask;

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved in onSaveInstanceState and restored in
     * onCreate.
     */
    int trackInfoScrollY;

    /**
     * Track details shown by the info dialog (id 2); they survive recreation through the saved
     * instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    PendingTask audioCache;
    /**
     * Item whose details are being fetched; saved as a parcelable, so a recreated screen knows a
     * lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * Running details loader started by onPrepareDialog; cancelled in onDestroy.
     */
    DecodeTask loadTask;
    /**
     * Playlist this screen shows; it may differ from the one the audio service holds, which
     * isPlayingPlaylist checks.
     */
    Playlist playlist;
    /**
     * When set, restoreListState may start track 0; onCreate resets it to false.
     */
    boolean pendingListScroll;
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle; the receivers compare it with the no-track text, and it
     * survives recreation.
     */
    String statusText;

    /**
     * Looked up lazily; after updatePlayPauseButtons exactly one of the two is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    boolean isReady;

    /**
     * Added to each list row and context-menu position to turn it into a playlist index.
     */
    private int listOffset;
    /**
     * List scroll state saved by onSaveInstanceState and applied once in onResume.
     */
    private Parcelable listState;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner requested before the refresh menu item existed; onCreateOptionsMenu shows
     * it once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Cached views; onStop drops trackTitleView and seekBar so that they are looked up again.
     */
    private TextView trackTitleView;
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;

    private ImageView backgroundImage;

    /**
     * A single reused toast, so a new message replaces the text of the last one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * serviceBound is reset in onStop; bindRequested stops onStart and playTrack from binding
     * again while a bind is already requested.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    AudioService audioService;
    AudioCacheService audioCacheService;

    /**
     * Feature switches for the sound and share items; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;

    /**
     * Whether tracks come from the playlist manager rather than straight from the resource arrays;
     * saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Each is created and registered in onStart, then unregistered and nulled in onStop, so each
     * is registered at most once at a time.
     */
    private Audio23819$AudioServiceReceiver audioReceiver;
    private Audio23819$PlaylistManagerReceiver playlistReceiver;
    private Audio23819$SetRingtoneReceiver ringtoneReceiver;

    private MenuItem refreshMenuItem;

    boolean blinkVisible = false;

    /**
     * Posts the error runnables from onPrepareDialog so they run after that method returns.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; stays -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * The connection passed to every bindService and unbindService call for the audio service.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection2(this);
    
    @SuppressWarnings(value = { "unused" })
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection3(this);

    /**
     * Drives the blinking time label, with ticks delivered through TimerTickListener.
     */
    LoadingOverlay progressController = new LoadingOverlay(new TimerTickListener(this));

    /**
     * Posted by updateSeekBar one second ahead while a track is playing.
     */
    Runnable progressUpdater = new ProgressRunnable(this);

    /**
     * Builds the share text: the title, then whichever of artist, album and year exist in
     * parentheses joined by commas, then the URI for remote items. With no title the URI is used
     * alone. For example, title Song, artist A, no album and year 1999 give Song (A, 1999).
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String trackName = "";

        if (item != null) {
            trackName = item.getTitle();
        }
        // A non-empty title implies a non-null item, so the item calls inside this branch always
        // have an item.
        if (trackName != null && trackName.length() > 0) {
            nowPlaying = trackName;
            String artistName = item.getArtist();
            String albumName = item.getAlbum();
            String albumDate = item.getYear();
            boolean haveArtistName = (artistName != null && artistName.length() > 0);
            boolean haveAlbumName = (albumName != null && albumName.length() > 0);
            boolean haveAlbumDate = (albumDate != null && albumDate.length() > 0);
            if (haveArtistName || haveAlbumName || haveAlbumDate) {
                nowPlaying = nowPlaying + " (";
                if (haveArtistName) {
                    nowPlaying = nowPlaying + artistName;
                    if (haveAlbumName) {
                        nowPlaying = nowPlaying + ", " + albumName;
                    }
                    if (haveAlbumDate) {
                        nowPlaying = nowPlaying + ", " + albumDate;
                    }
                } else if (haveAlbumName) {
                    nowPlaying = nowPlaying + albumName;
                    if (haveAlbumDate) {
                        nowPlaying = nowPlaying + ", " + albumDate;
                    }
                } else if (haveAlbumDate) {
                    nowPlaying = nowPlaying + albumDate;
                }
                nowPlaying = nowPlaying + ")";
            }
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.getUri();
            }
        } else {
            // Without a title the URI stands in; a null item or an empty URI leaves an empty name.
            trackName = item != null ? item.getUri() : null;
            if (trackName == null || trackName.length() <= 0) {
                nowPlaying = "";
            } else {
                nowPlaying = item.getUri();
            }
        }

        // Whatever name results, even an empty one, is formatted into the listening_to string
        // resource.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts SetRingtoneService for the item at position, passing the item, the playlist folder
     * and the RingtoneManager type; the result returns as a broadcast to the ringtone receiver. It
     * refuses with a toast when external storage is not mounted, when there is no playlist or
     * item, when the item is a live stream, or when a ringtone is asked for on a device without
     * telephony.
     */
    private void setAsSound(int position, int type) {
        String sdcard = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
            // Intent to call (background) service
            if (playlist != null) {
                AudioItem audioItem = null;
                // A position outside the playlist leaves audioItem null and leads to the
                // could-not-get toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getTrackType().isLiveStream() == true) {
                        // setAsSound is only called with the ringtone, notification and alarm
                        // types, so getRingtoneTypeName does not throw here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean telephony = hasTelephony();
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are set on any device.
                        if (telephony || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingtoneIntent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            setRingtoneIntent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis through
     * unchanged. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent(
                "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.action.LOAD",
                null,
                this,
                Audio23819_PlaylistManager.class);
        loadPlaylistIntent
                .putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME", "Audio23819_playlist.json");
        loadPlaylistIntent.putExtra(
                "fr.evdaro.ayatalkursi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(loadPlaylistIntent);
    }

    /**
     * Binds the list to the current playlist, creating the adapter the first time and swapping its
     * playlist later. It then restores the row and pixel offset that saveListPosition stored. It
     * does nothing when listView is null.
     */
    private void restoreListState(ListView listView) {

        if (listView != null) {
            if (getListAdapter() == null) {
                // The adapter renders rows with the audio row layout from the playlist it is
                // given.
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio23819);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The defaults of 0 put the first row at the top when no position was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Track 0 starts only when the service is idle, or is paused on a different playlist,
            // so a paused track of this playlist is not restarted. The flag is cleared either way
            // once the playlist and service both exist.
            if (pendingListScroll && playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle()
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
                pendingListScroll = false;
            }
        }
    }

    /**
     * Maps the mode to the shuffle icon; any mode other than SHUFFLE shows shuffle off.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist, updates the icon,
     * stores the name under PLAYLIST_MODE for getPlaylistMode, and toasts the message when it is
     * non-empty.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {

        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(playlistMode);
            // The service's playlist is shuffled only if its order differs from the local one.
            // When the orders already match, for example when it is the local playlist shuffled
            // just above, it is not shuffled again, so both stay in the same order.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                boolean shuffleNow = true;
                if (playlist != null) {
                    shuffleNow = !audioPlaylist.hasSameOrder(playlist);
                }
                if (shuffleNow) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // This preference file and key are the ones getPlaylistMode reads back; commit stores the
        // value before returning.
        SharedPreferences prefs = getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Maps each repeat mode to its icon; any other value shows repeat off.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the icon, and stores the
     * name under REPEAT_MODE, which getRepeatMode reads. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause is shown only when playing is true and the service holds this screen's playlist;
     * otherwise play is shown. For example, when another playlist is playing, this screen still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = false;
        if (playing == true) {
            isPlayingPlaylist = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes id the current index, hands this playlist to the service with auto-start off, and
     * sends the service's play action with TRACK_INDEX. It relies on the list adapter that
     * restoreListState sets, because the item is read from it. Nothing is sent if the item or the
     * service is missing.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }
        // The adapter and the playlist are indexed alike, so id selects the same track in both.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(id);

        // Intent to call (background) streaming service
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.reloadPlaylist();
            audioService.setAutoStart(false);
            
            Intent startAudioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startAudioIntent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", id);
            startService(startAudioIntent);
            
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // title from the service again.
            trackTitleView = null;
            
            // Without a binding, the play intent is also used to bind and bindRequested is set;
            // when already bound, the seek bar is refreshed at once.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(startAudioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Returns the display name for a RingtoneManager type; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * The title is recorded in statusText even when the view is missing, so saved state and the
     * receivers' no-track checks still see it.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager's static slot with a playlist that has the folder, modes and owner but no
     * resource arrays. It then asks the manager to expand that playlist from the track resource
     * arrays and save the result; the PLAYLIST_EXPANDED handler picks it up later. If the builder
     * returns null, a toast is shown and the current list is redrawn.
     */
    final void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio23819_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist expandedPlaylist = builder
                .setFolder("Audio23819/playlist_233669_62321_23819")
                .setLoadMode(LoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        if (expandedPlaylist != null) {
            // The slot is filled before the EXPAND request is sent; the expanded playlist is later
            // read back from the same slot.
            Audio23819_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
            expandPlaylistIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio23819_track_files);
            expandPlaylistIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio23819_track_titles);
            expandPlaylistIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio23819_track_descriptions);
            expandPlaylistIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio23819_track_types);
            expandPlaylistIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME",
                    "Audio23819_playlist.json");
            // The save is requested here, which is why the EXPANDED handler does not save the
            // playlist itself.
            expandPlaylistIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(expandPlaylistIntent);
            // Shows the spinner now, or defers it until the refresh menu item exists.
            showRefreshing();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreListState(getListView());
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never returns null, so the playlist and
     * service fallbacks run only when no preferences object is returned; an unrecognised stored
     * name makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(name);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and its top pixel offset for restoreListState. For example, row
     * 12 scrolled up by 30 pixels stores listIndex 12 and listTop -30.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no child views the offset is 0.
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    // The playlist's player state name and current index are stored alongside the
                    // scroll position.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this screen's
     * playlist, whatever its player state; false when either one is null.
     */
    final boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                playing = playlist.isSamePlaylist(audioPlaylist);
            }
        }
        return playing;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean hasTelephony() {
        boolean telephony;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephony = true;
        } else {
            telephony = false;
        }
        return telephony;
    }

    //
    // Activity event handlers
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycle.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes control clicks: the transport buttons become intents to the service, while the
     * shuffle and repeat boxes change the stored modes.
     */
    @Override
    public void onClick(View viewClicked) {
        if (viewClicked != null) {
            int viewId = viewClicked.getId();
            if (viewId == R.id.play) {
                // Play first hands this playlist to the service, so the service plays this
                // screen's list from its current index, or from 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.reloadPlaylist();
                    Intent startAudioIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int playlistIndex = 0;
                    if (playlist != null) {
                        playlistIndex = playlist.getCurrentIndex();
                    }
                    startAudioIntent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX",
                            playlistIndex);
                    startAudioIntent.putExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
                    startService(startAudioIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startAudioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(startAudioIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startAudioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(startAudioIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, the service moves between tracks;
                // otherwise only the local cursor moves and the rows are redrawn, with nothing
                // played.
                if (isPlayingPlaylist()) {
                    Intent startAudioIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(startAudioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent startAudioIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(startAudioIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    playlistMode = PlaylistMode.SHUFFLE;
                    setPlaylistMode(playlistMode, "Shuffle is on.");
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                    setPlaylistMode(playlistMode, "Shuffle is off.");
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu item ids are the list row positions set in onCreateContextMenu, and group ids choose
     * the action; listOffset turns the row into a playlist index.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // An id of -1 means no row, so the item goes to the base class handling.
        if (id != -1) {
            int position = listOffset + id;
            switch (item.getGroupId()) {
                case 14: // PLAY
                    playTrack(position);
                    handled = true;
                    break;
                case 15: // PLAY
                    playTrack(position);
                    handled = true;
                    break;
                case 16: // PAUSE
                    // Pause and stop act only on the current track of this playlist in the
                    // service; other rows are still reported as handled, with no effect.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.reloadPlaylist();
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // STOP
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.reloadPlaylist();
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                case 18: // RESET FILE
                    // Reset sets the cached playback progress for the row's URI to 0, and if the
                    // row is the service's current track of this playlist it also seeks to 0. Rows
                    // are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.reloadPlaylist();
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            update = true;
                        }
                        if (update == true) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 1: // SET AS RINGTONE
                    handled = true;
                    // Each sound item calls setAsSound only when its feature switch is on, but is
                    // reported as handled either way.
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // SET AS NOTIFICATION SOUND
                    handled = true;
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // SET AS ALARM TONE
                    handled = true;
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:	// SHARE SONG
                    handled = true;
                    if (shareEnabled) {
                        // Builds a text/plain send intent from the item's now-playing text, or
                        // shows a toast when the item or the playlist is missing.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                // Falls back to the app name inside listening_to when the text is
                                // empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                            R.string.listening_to,
                                            ActivityUtils.getAppName(this, themeId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6: // VIEW TRACK INFORMATION
                    handled = true;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.getTrackType().isLiveStream();
                            // The item is kept in pendingItem, so onPrepareDialog for the progress
                            // dialog (id 3) can start loading its details.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // DOWNLOAD AND PLAY SONG
                    handled = true;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable, non-live items are fetched. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts the service, with
                        // AUTOPLAY true to match the third argument of the direct call.
                        if (selectedItem != null && selectedItem.isDownloadable() == true
                                && !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", selectedItem
                                        .getUri());
                                intent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // DOWNLOAD SONG
                    handled = true;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // The same as the case above, with AUTOPLAY false.
                        if (selectedItem != null && selectedItem.isDownloadable() == true
                                && !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", selectedItem
                                        .getUri());
                                intent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // CANCEL DOWNLOAD
                    // Cancelling needs a bound cache service; without one, nothing is sent.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.getUri());
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19: // DELETE DOWNLOADED
                    handled = true;
                    // Deletes the cached copy of the row's URI through the bound service, or
                    // through a DELETE intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.getUri());
                            } else {
                                Intent intent = new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", selectedItem
                                        .getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the click listeners, applies the theme and action bar, and
     * restores the saved fields. It then picks the playlist source: a load request when the tracks
     * are expandable, a directly built playlist otherwise, or nothing new while the manager is
     * already loading or expanding, whose broadcast fills the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub musicControlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlViewStub != null) {
            musicControlViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id.
            musicControlViewStub.setInflatedId(ViewStub.NO_ID);
            View musicControlView = musicControlViewStub.inflate();
            if (musicControlView == null) {
                musicControlViewStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) musicControlView.findViewById(R.id.track_title);
                if (titleView != null) {
                    // An unparsable colour string leaves the default title colour.
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // IllegalArgumentException for unparsable color string
                    }
                }
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // themeId keeps the value found on the first onCreate of this instance.
        if (themeId == -1) {
            themeId = ActivityUtils.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityUtils.setupActionBar(actionBar, false,
                    themeHelper.getSetting(this, "list"));
            ActivityUtils.applyTheme(this, actionBar, themeId);
        }

        // Long-pressing a row opens the menu built in onCreateContextMenu.
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage, getResources(),
                R.drawable.audio23819_background_image);
        }

        boolean haveTrackInfo = false;
        // The keys here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo") | haveTrackInfo;
            // A pending details lookup at save time sets haveTrackInfo, which below forces a max
            // age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // defaults for restoring state
        pendingListScroll = false;

        // update UI based on playlist loading/expanding state
        boolean isLoadingOrExpanding = Audio23819_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio23819_track_types,
                    R.array.Audio23819_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L; // once a day
                // A shown or pending info dialog requests the load with a max age of 0 instead of
                // one day.
                if (showingTrackInfo == true || haveTrackInfo == true) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks are built directly from the four resource arrays, so the
                // list shows without a round trip to the manager.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                playlist = builder.setFolder("Audio23819/playlist_233669_62321_23819")
                        .setResources(this, R.array.Audio23819_track_files,
                                R.array.Audio23819_track_titles,
                                R.array.Audio23819_track_descriptions,
                                R.array.Audio23819_track_types).setLoadMode(LoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName()).build();
                restoreListState(listView);
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated screen keeps the saved
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio23819_track_types,
                        R.array.Audio23819_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, or defers it until the menu exists.
            boolean isExpanding = Audio23819_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycle.onCreate(this);
        ActivityUtils.init(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds a header and one item per enabled action, each with the row position as its item id;
     * nothing is added for positions outside the playlist, and the ringtone item also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // info.position is the row; the menu items carry the raw row, and onContextItemSelected
        // adds the same listOffset.
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each dialog is created once per id, and its contents are filled in onPrepareDialog. Id 0 is
     * the about dialog, id 2 the track info view, and id 3 an indeterminate progress dialog whose
     * cancel listener ends the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: // ABOUT
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case 2: // TRACK INFO
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
                // Kept for onPrepareDialog to fill in and for onSaveInstanceState to read the
                // scroll offset.
                trackInfoView = textEntryView;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(textEntryView)
                        .setPositiveButton(android.R.string.ok, new InfoOkListener(this))
                        .setOnCancelListener(new InfoCancelListener(this))
                        .create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new InfoProgressCancelListener(this));
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, wires the share provider with createShareIntent, then appends the
     * default menu. The refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // The share intent is built once here, so it reflects the track at the time the
                // menu is created.
                ShareActionProvider provider = (ShareActionProvider) shareMenuItem
                        .getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                Intent shareIntent = createShareIntent();
                provider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner that showRefreshing deferred before this item existed.
            if (refreshInProgress) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("unused")
    @Override
    protected void onDestroy() {
        // Cancels a running details loader and drops the references to the service, the pending
        // item and the background image drawables.
        ActivityLifecycle.onDestroy(this);

        super.onDestroy();

        AudioService localCopy;
        if (audioService != null) {
            localCopy = audioService;
        } else {
            localCopy = null;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int songPosition = listOffset + position;
        // A negative index is ignored, but the click still reaches the base class.
        if (songPosition >= 0) {
            playTrack(songPosition);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Handles this screen's items. Unhandled ones, including the shuffle items, which leave
     * handled false, go to ActivityUtils and then to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem itemSelected) {
        boolean handled = false;
        
        switch (itemSelected.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so restoreListState can bring it back once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items do nothing here and fall through to the
                // default handling.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        
        if (handled == false) {
            handled = ActivityUtils.handleOptionsItem(this, itemSelected)
                    || super.onOptionsItemSelected(itemSelected);
        }
        
        return handled;
    }

    @Override
    protected void onPause() {
        ActivityLifecycle.onPause(this);

        super.onPause();

        // Saving the list position on every pause lets restoreListState return to it.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Fills a dialog each time it is shown: id 2 from the info fields, and id 3 by starting a
     * details loader for pendingItem.
     */
    @SuppressWarnings("unused")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text;
        if (id == 2) {
            // The title shows a placeholder when it is empty. Each optional section, from artist
            // to description, shows its heading, divider and text only when its value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;
                TextView albumView;
                TextView artistView;
                TextView yearView;
                TextView shoutcastView;
                TextView descriptionView;

                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        text = infoTitle;
                        titleView.setText(text);
                    } else {
                        text = getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        text = infoArtist;
                        artistView.setText(text);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        text = infoAlbum;
                        albumView.setText(text);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        text = infoYear;
                        yearView.setText(text);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        text = infoShoutcast;
                        shoutcastView.setText(text);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        text = infoDescription;
                        descriptionView.setText(text);
                        descriptionView.setVisibility(View.VISIBLE);

                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted to the scroll view, so the scroll to the top runs after this
                            // method returns.
                            sv.post(new ScrollToTopRunnable(this, sv));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams go to ContentLoadTask, assets to MetadataTask on an opened asset
                // descriptor, and anything else to StreamLoadTask; each callback is bound to this
                // item.
                if (item.getTrackType().isLiveStream() == true) {
                    pendingItem = item;
                    ItemCallback itemCallback = new ItemCallback(this, item);
                    ContentLoadTask contentLoadTask = new ContentLoadTask(itemCallback);
                    loadTask = contentLoadTask;
                    contentLoadTask.execute(new String[] { item.getUri() });
                } else {
                    pendingItem = item;
                    LoadCallback loadCallback = new LoadCallback(this, item);
                    if (item.isAsset() == true) {
                        MetadataTask metadataTask = new MetadataTask(loadCallback);
                        loadTask = metadataTask;
                        try {
                            AssetFileDescriptor afd = null;
                            text = item.getUri();
                            // A screen restored while its playlist still loads has none yet; its
                            // folder is the one both builders here set.
                            String folder = (playlist != null) ? playlist.getFolder()
                                    : "Audio23819/playlist_233669_62321_23819";
                            if (folder != null && !"".equals(folder)) {
                                // For example, folder F and URI a.mp3 open F/a.mp3; a null or
                                // empty folder opens the URI as it is.
                                text = folder + "/" + text;
                            }
                            afd = getAssets().openFd(text);
                            metadataTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // On a failed asset open, the lookup state is cleared and the error
                            // runnable is posted to run after this method.
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ItemErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamLoadTask streamLoadTask = new StreamLoadTask(loadCallback);
                        loadTask = streamLoadTask;
                        streamLoadTask.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                // Without a pending item, the no-item runnable is posted instead.
                if (mainHandler != null) {
                    mainHandler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Before each display, checks the shuffle and repeat submenu items that match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;

        int id = 0;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                id = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-read. An EXPANDED status expands again, SAVED reloads
        // with a one-day max age, and any other status keeps the current playlist.
        if (playlistExpandable) {
            ActivityLifecycle.onRestart();
            PlaylistStatus status = Audio23819_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // once a day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, when the list applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once, then cleared, so later resumes keep the current scroll position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycle.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * These keys are read back in onCreate, and listState in onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing.
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the theme and player type, binds the audio service if it is neither bound nor
     * requested, and registers the three receivers, each only when it is not already registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycle.onStart(this);
        ActivityUtils.updateActionBar(getSupportActionBar(), themeId);
        playerMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; bindRequested prevents a second bind
        // until onStop resets it.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent startAudioIntent = new Intent("fr.evdaro.ayatalkursi.audio.action.START", null, this,
                    AudioService.class);
            startAudioIntent.putExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
            bindService(startAudioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED");
            filter.addAction("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED");
            filter.addAction("fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED");
            filter.addAction("fr.evdaro.ayatalkursi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio23819$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.evdaro.ayatalkursi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio23819$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio23819$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Enables or disables the seek bar depending on whether the service holds this playlist.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding. It then cancels
     * the sync task, unbinds the service and unregisters every receiver that onStart registered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio23819_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (syncCacheTask != null) {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }

        if (serviceBound == true) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so the next updateSeekBar or setTrackTitle looks them up
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();

        ActivityLifecycle.onStop(this);
    }

    @SuppressWarnings("unused")
    @Override
    protected void onUserLeaveHint() {
        AudioService localCopy = audioService;
    }

    //
    // Intent and helper methods
    //

    private Intent createShareIntent() {
        // Uses the prepared service's now-playing text, skipping the no-track text, and appends
        // the current item's URI when it is remote. Without a prepared service, it formats the
        // playlist's current item instead.
        String nowPlaying = "";

        if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0) {
                if (!trackName.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackName);
                }
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.getUri();
            }
        } else {
            // A current index of -1 means there is no current track.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(item);
            }
        }

        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        return share;
    }

    //
    // Listeners and related helper methods
    //

    private void showRefreshing() {
        // Without a menu item, the request is recorded in refreshInProgress and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner and any deferred request.
     */
    final void hideRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Looks up the seek bar again and enables it only while the service holds this playlist. When
     * the service is prepared, it sets the max to the duration and shows the position and total
     * time. On every enabled call it installs a new SeekListener and updates the play and pause
     * buttons.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist() == true) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared() == true) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null title view means playTrack or onStop reset it, so the title is
                    // refreshed from the service.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getPosition();
                    String timeText;
                    // A position of -1 from the service is shown as 0:00; the duration below is
                    // handled the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                        setTotalTime(timeText);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        // While the track plays, progressUpdater is posted to run one second
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    //
    // Other / Implementation methods
    //

    final void savePlaylist() {
        // Publishes the playlist through the manager's static slot and asks the manager to save it
        // under the same file name that loadPlaylist and expandPlaylist use.
        Intent savePlaylistIntent = new Intent("fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.action.SAVE", null,
                this, Audio23819_PlaylistManager.class);
        savePlaylistIntent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME",
                "Audio23819_playlist.json");
        Audio23819_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    //
    // Static accessors used by the receivers and callbacks
    //

    static String formatTime(int i) {
        // Delegates to TimeFormat.format, the formatter used for the seek bar labels.
        return TimeFormat.format(i);
    }

    static void showPlaylist(Audio23819 audio, ListView view) {
        audio.restoreListState(view);
    }

    /**
     * True only when the cache service is bound, uri is non-empty, and a file exists at the cache
     * path for that uri.
     */
    static boolean hasCachedFile(Audio23819 audio, String uri) {
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getPath(uri)).exists();
    }

    // Hands the loaded playlist to the service, keeping the current track and state.
    static void handPlaylistToService(Audio23819 audio, Playlist loadedPlaylist) {
        if (audio.audioService != null && loadedPlaylist != null) {
            Playlist previousPlaylist = audio.audioService.getPlaylist();
            // A service with no playlist simply receives the new one.
            if (previousPlaylist != null) {
                Playlist.prepare();
                // Both receiver call sites assign loadedPlaylist to audio.playlist first, so this
                // compares the service's playlist with the new one.
                if (!previousPlaylist.isIdentical(audio.playlist)) {
                    // A service holding a different playlist is left untouched, and the new
                    // playlist is not handed over.
                    if (!previousPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int trackId = previousPlaylist.getCurrentIndex();
                    // The service's old index is kept only if it still points at the item being
                    // played. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by URI. For example, old index 3 pointing elsewhere
                    // while the played item is found at 5 makes 5 current.
                    if (trackId == -1 || !AudioItem.areSame(previousPlaylist.getItem(trackId),
                            audio.audioService.getCurrentItem())) {
                        AudioItem current = audio.audioService.getCurrentItem();
                        if (current != null) {
                            trackId = loadedPlaylist.indexOf(current);
                            if (trackId == -1) {
                                trackId = loadedPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            trackId = -1;
                        }
                    }
                    // An item that is not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(trackId)) {
                        loadedPlaylist.setCurrentIndex(trackId);
                    }
                }
                // The service's player state is copied onto the new playlist, which the list rows
                // are then drawn from.
                loadedPlaylist.setPlayerState(audio.audioService.getState());
            }
            audio.audioService.setPlaylist(loadedPlaylist);
            audio.audioService.reloadPlaylist();
        }
    }

    static void showPlaying(Audio23819 audio, boolean playing) {
        audio.updatePlayPauseButtons(playing);
    }

    /**
     * Each of these reset helpers returns the value it just stored.
     */
    static AudioItem clearPendingItem(Audio23819 audio) {
        audio.pendingItem = null;
        return null;
    }

    static int resetTrackInfoScroll(Audio23819 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static DecodeTask clearLoadTask(Audio23819 audio) {
        audio.loadTask = null;
        return null;
    }

    static void showCurrentTime(Audio23819 audio, String currentTime) {
        audio.setCurrentTime(currentTime);
    }

    static void stopTimeBlinking(Audio23819 audio) {
        if (audio.progressController != null && audio.timeCurrentView != null) {
            audio.progressController.stopBlinking();
            audio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared it, then rewinds the bar and the label to
     * 0:00.
     */
    static void resetProgress(Audio23819 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    static void startTimeBlinking(Audio23819 audio) {
        if (audio.progressController != null) {
            audio.progressController.startBlinking();
        }
    }

    /**
     * Both indicators are redrawn from the stored preferences, not from the playlist.
     */
    static void updateModeIndicators(Audio23819 audio) {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Like playTrack, this needs the list adapter to be set.
     */
    static void playFirstTrack(Audio23819 audio) {
        audio.playTrack(0);
    }

    static boolean clearPendingListScroll(Audio23819 audio) {
        audio.pendingListScroll = false;
        return false;
    }

    static PendingTask dropAudioCache(Audio23819 audio) {
        audio.audioCache = null;
        return null;
    }
}
