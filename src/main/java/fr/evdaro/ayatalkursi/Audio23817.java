/*
 * Shows one fixed audio playlist as a list with music controls and drives the audio service for
 * it. The playlist is either built straight from resource arrays or, when those need expansion,
 * loaded from a stored JSON file or expanded by Audio23817_PlaylistManager, whose broadcasts
 * return it. The result is synced into the bound AudioService. Playback commands go to the service
 * as intents, and its broadcasts update the title, buttons and seek bar. Shuffle and repeat modes
 * live in shared preferences and apply to both playlists. Binding and receivers start in onStart
 * and end in onStop.
 */
package fr.evdaro.ayatalkursi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio23817 extends SherlockListActivity implements android.view.View.OnClickListener {
    /**
     * Name of the stored playlist file, passed with every load, expand and save request sent to
     * the playlist manager.
     */
    private static final String FILENAME = "Audio23817_playlist.json";
    private static boolean debugFlagUnused = true;
    /**
     * These flags gate context menu entries and the share action; the code here only reads them.
     */
    private boolean shareAvailable = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True when the resource arrays hold entries that need expanding. Such playlists go through
     * the playlist manager and are saved on stop, while others are built directly. The value is
     * kept across recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * List scroll state captured in onSaveInstanceState and read back in onRestoreInstanceState;
     * onResume applies it and then clears it.
     */
    private Parcelable listState;
    /**
     * Bound player service; null until the player connection supplies it and again after
     * onDestroy, so callers check it first.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * serviceBound and serviceBinding keep onStart and playTrack from binding twice. Binding sets
     * serviceBinding, and onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    boolean cacheConnected;
    private PlayerType streamType = PlayerType.STREAM;
    private boolean needRefreshAction;
    /**
     * When true, the next refreshList that sees both a playlist and a service may start track 0
     * and then clears it; onCreate resets it to false.
     */
    boolean startupPending;
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the refresh menu item existed, so onCreateOptionsMenu
     * can show the spinner later; saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    private TextView trackTitleView;
    private TextView totalTimeView;
    TextView currentTimeView;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImage;
    boolean loadingPlaylist = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track placeholder, and it survives recreation in the bundle.
     */
    String statusText;
    /**
     * Saved and restored with the bundle; onPrepareDialog fills the track-info dialog only while
     * it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Task fetching track info for trackInfoItem; onDestroy cancels it.
     */
    DecodeTask decodeTask;
    /**
     * Item whose info is being fetched, saved as GettingTrackInfo so a recreated screen knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Fetched metadata shown by dialog 2; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog, stored in onSaveInstanceState.
     */
    int trackInfoScrollY;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Added to list positions to turn them into playlist indexes.
     */
    private int headerOffset;
    private Toast toast = null;
    /**
     * Posts the track-info error tasks from onPrepareDialog to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate resolves the theme; a value set earlier is kept.
     */
    int themeId = -1;
    private static ThemeHelper listThemer = new ThemeHelper();
    /**
     * Blinks the current-time display while paused, driven by startLoadingOverlay and
     * stopLoadingOverlay.
     */
    LoadingOverlay loadingOverlay = new LoadingOverlay(new BlinkTask(this));
    private SyncCacheTask infoTask;
    Playlist playlist;
    PendingTask audioCache;
    private Audio23817$SetRingtoneReceiver ringtoneReceiver;
    private Audio23817$AudioServiceReceiver audioServiceReceiver;
    private Audio23817$PlaylistManagerReceiver playlistReceiver;
    /**
     * Posted on the seek bar one second after each updateSeekBar that finds the service playing.
     */
    Runnable seekUpdater = new ProgressUpdateTask(this);
    /**
     * The player connection is bound in onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection = new AltPlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new AltCacheServiceConnection(this);

    /**
     * Formats a position or duration with TimeFormat; the service receiver uses it for position
     * broadcasts.
     */
    static String formatTime(int n) {
        return TimeFormat.format(n);
    }
    
    /**
     * Builds share text for an item. The title is followed by whichever of artist, album and year
     * are non-empty, in parentheses, then by the URI for remote items. Title A, artist B, no album
     * and year 1999 give "A (B, 1999)". A missing title falls back to the bare URI or to empty
     * text, and a null item also gives empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.getTitle();
            if (text != null && text.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A remote item's URI is appended after a space.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.getUri();
                }
            } else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    text = audioItem.getUri();
                } else {
                    text = "";
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * The type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, the values
     * getRingtoneTypeName accepts. Every failure is reported with a toast and nothing is thrown
     * back to the caller.
     */
    private void setRingtone(int position, int type) {
        // Storage is checked before anything else; when it isn't mounted, the toast names the
        // requested type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem audioItem = null;
            // An out-of-range position leaves the item null and ends in the could-not-get-item
            // toast.
            if (this.playlist.isValidIndex(position)) {
                audioItem = this.playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.getTrackType().isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The work happens in SetRingtoneService, which reports back with a
                    // RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                    intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * maxAgeMillis is the largest age in milliseconds a stored playlist may have and still be loaded.
     * A value of 0 asks for a fresh copy.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the playlist
        // receiver turns the latter into an expansion. Callers here pass either 0 or one day,
        // 86400000 ms (24 × 60 × 60 × 1000).
        Intent intent = new Intent("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.action.LOAD", null, this, Audio23817_PlaylistManager.class);
        intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * The first call creates the adapter, and later calls hand it the current playlist. A null
     * list view makes the call do nothing.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio23817));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Restores the scroll spot saveListPosition stored, so a rebuilt list reopens where
            // the user left it; with nothing stored it starts at row 0, offset 0.
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                int listTop = sharedPreferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }
            // A pending start plays track 0 when the service is idle, or when it is paused on a
            // different playlist; a service already playing, or paused on this playlist, is left
            // alone. The flag is cleared either way once both the playlist and the service exist.
            if (this.startupPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !samePlaylist)) {
                	this.playTrack(0);
                }
                this.startupPending = false;
            }

        }
    }
    
    /**
     * True only with a bound cache service, a non-empty path and an existing file at the cache
     * path for it.
     */
    boolean isCached(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getPath(path)).exists();
    }
    
    // Hands a new playlist to the service, keeping the track it is currently on.
    void syncWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist isIdentical to the screen's current one, the index
                // lookup is skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // A service on an unrelated playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI, and no current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the new playlist rejects, such as -1, leaves that playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            // Also reached when the service holds no playlist yet, which then simply receives this
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.reloadPlaylist();
        }
    }
    
    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }
    
    /**
     * The mode goes to the screen's playlist first, which is shuffled for SHUFFLE, and then to the
     * service's playlist.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            // The service's playlist is reshuffled only when it doesn't already share the screen
            // playlist's order.
            if (playlistMode == PlaylistMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);
        // getPlaylistMode reads PLAYLIST_MODE from these preferences, so the mode survives
        // restarts and applies to the next loaded playlist.
        SharedPreferences sharedPreferences = this.getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; the indicator tap passes a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Unknown modes fall back to the off icon.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Repeat is set on the service itself and on the screen's playlist, then stored as REPEAT_MODE
     * for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * One Toast is made lazily and reused, with its text replaced on each call. Null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Shows pause only when playing is true and the service is on this playlist. Otherwise play is
     * shown.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        // Buttons are looked up once and cached; onCreate may already have found them.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    void updateIndicators() {
        this.updateShuffleIndicator(this.getPlaylistMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    void stopLoadingOverlay() {
        // Acts only once the current-time view is found, and leaves that view visible after the
        // blinking stops.
        if (this.loadingOverlay != null && this.currentTimeView != null) {
            this.loadingOverlay.stopBlinking();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    void startLoadingOverlay() {
        if (this.loadingOverlay != null) {
            this.loadingOverlay.startBlinking();
        }
    }
    
    void resetSeekBar() {
        // The seek bar is found lazily; the time text is reset even when the bar is missing.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * Stores the index in the screen's playlist, hands the playlist to the service with auto start
     * off, and sends the play action with TRACK_INDEX. The list adapter must already exist, since
     * the item is read from it. A null item or a missing service sends nothing.
     */
    void playTrack(int trackIdx) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIdx);
        }
        AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(trackIdx);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.reloadPlaylist();
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", trackIdx);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar reload the title from
            // the service.
            this.trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent; otherwise the seek
            // bar is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * The total-time view is found lazily; nothing happens when the layout lacks it.
     */
    private void setTotalTime(String string) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(string);
        }
    }
    
    /**
     * Only the ringtone, notification and alarm types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String string = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                string = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                string = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                string = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return string;
    }
    
    void setCurrentTime(String string) {
        // Called by the receivers and updateSeekBar; the view is found lazily.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }
    
    final void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so it is kept for the bundle and for the
        // receivers' placeholder checks even without a view.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Rebuilds the playlist from resource arrays through the manager. An empty shell carrying
     * folder, modes and owner becomes the manager's current playlist. The intent carries the array
     * ids for files, titles, descriptions and track types, and SAVE_AFTER_EXPANDING asks for the
     * result to be stored under FILENAME. PLAYLIST_EXPANDED or ERROR later ends the spinner
     * through hideProgress.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio23817_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this).setFolder("Audio23817/playlist_233669_62321_23817").setLoadMode(LoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if (playlist != null) {
            Audio23817_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23817_track_files);
            intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23817_track_titles);
            intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23817_track_descriptions);
            intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23817_track_types);
            intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME", FILENAME);
            intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showProgress();
        }
        else {
            // Without a shell, the list is redrawn from the existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }
    }
    
    final RepeatMode getRepeatMode() {
        RepeatMode value = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored name decides the mode, or OFF when none is stored. valueOf throws for a
            // name that is not a constant and never returns null, so the fallbacks below run only
            // when no preferences object is returned.
            value = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (this.playlist != null) {
                value = this.playlist.getRepeatMode();
            }
            else if (this.audioService != null) {
                value = this.audioService.getRepeatMode();
            }
            else {
            	value = RepeatMode.OFF;
            }
        }
        return value;
    }
    
    final PlaylistMode getPlaylistMode() {
        PlaylistMode value = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("fr.evdaro.ayatalkursi.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
            // default.
            value = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (this.playlist != null) {
                value = this.playlist.getPlaylistMode();
            }
            else if (this.audioService != null) {
                value = this.audioService.getPlaylistMode();
            }
            else {
                value = PlaylistMode.SEQUENTIAL;
            }
        }
        return value;
    }
    
    private void saveListPosition() {
        // Stores the first visible row and its pixel offset for refreshList's setSelectionFromTop.
        // Row 12 scrolled 30 px above the top gives listIndex 12 and listTop -30, and an empty
        // list stores offset 0. The playlist's state and current index are stored too.
        int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        View child = this.getListView().getChildAt(0);
        int top = 0;
        if (child != null) {
            top = child.getTop();
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    final boolean isPlayingPlaylist() {
        // True when the service holds a playlist isSamePlaylist-equal to this screen's, whether or
        // not audio is playing; false when either the service or the playlist is missing.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean value = true;
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means no telephony. When the manager is missing,
            // the device is assumed to have telephony.
            value = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return value;
    }
    
    /**
     * Share text comes from the prepared service's now-playing text, skipping the no_track
     * placeholder and adding the URI for remote items. Without a prepared service, it is built
     * from the playlist's current item. Empty text falls back to listening_to with the app name.
     */
    private Intent createShareIntent() {
        String nowPlayingText = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String trackText = this.audioService.getNowPlayingText();
            if (trackText != null && trackText.length() > 0 && !trackText.equals(this.getString(R.string.no_track))) {
                nowPlayingText = this.getString(R.string.listening_to, trackText);
            }
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = String.valueOf(nowPlayingText) + " ";
                }
                nowPlayingText = String.valueOf(nowPlayingText) + item.getUri();
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
            nowPlayingText = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeId));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
        return intent;
    }
    
    /**
     * When the refresh item exists, the spinner goes on it now; otherwise refreshing records the
     * request for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshing = false;
        }
        else {
            this.refreshing = true;
        }
    }
    
    final void hideProgress() {
        // Clears both the spinner and any pending request.
        if (this.refreshItem != null) {
            this.refreshItem.setActionView((View)null);
        }
        this.refreshing = false;
    }
    
    /**
     * Refreshes the playback area from the service, looking the seek bar up again on each call.
     * The bar is enabled only while the service holds this playlist. A prepared player sets max to
     * its duration, progress and time to its position (0:00 when it is -1) and the total time
     * (0:00 for -1). While playing, seekUpdater is posted one second later.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The change listener and the play and pause buttons are reset on every call made
                // while on this playlist.
                this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBarChangeListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    final void savePlaylist() {
        // The manager's current playlist is set before the service starts, because the save intent
        // names only the file. The manager's PLAYLIST_SAVED broadcast is ignored by the receiver.
        Intent intent = new Intent("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.action.SAVE", null, this, Audio23817_PlaylistManager.class);
        intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME", FILENAME);
        Audio23817_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * ActivityLifecycle sees the back press before the default handling finishes the screen.
     */
    public void onBackPressed() {
        ActivityLifecycle.onBackPressed(this);
        super.onBackPressed();
    }
    
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this screen's playlist first, so TRACK_INDEX refers to it.
            // The index is the playlist's current one, or 0 with no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.reloadPlaylist();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int value;
                    if (this.playlist != null) {
                        value = this.playlist.getCurrentIndex();
                    }
                    else {
                        value = 0;
                    }
                    intent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", value);
                    intent.putExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop are plain service actions and need no playlist.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the screen's own cursor moves and the list is redrawn, with no
                // playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter baseAdapter = (BaseAdapter)this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter baseAdapter = (BaseAdapter)this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // The tap toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    this.setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode.
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * The group id picks the action and the item id carries the list position. Groups 1 to 4 and 6
     * are the ones onCreateContextMenu adds. Unknown groups and id -1 go to the superclass.
     */
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean onContextItemSelected = true;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            // onCreateContextMenu stores the raw adapter position as the id, so the offset is
            // added here to get the playlist index.
            int position = itemId + this.headerOffset;
            switch (menuItem.getGroupId()) {
                // Groups 14 and 15 both start the track.
                case 14: {
                    this.playTrack(position);
                    break;
                }
                case 15: {
                    this.playTrack(position);
                    break;
                }
                case 16: {
                    // Pause acts only when the chosen row is the current track of the service's
                    // playlist, and other rows are ignored; stop below uses the same test.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            this.audioService.reloadPlaylist();
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            this.audioService.reloadPlaylist();
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    // Rewind: the current track seeks to 0. With a bound cache service, the chosen
                    // row's cache progress is reset to 0. The rows then redraw.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        boolean changed;
                        if (isCurrentTrack) {
                            this.audioService.reloadPlaylist();
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter baseAdapter = (BaseAdapter)this.getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Downloads need a downloadable item that isn't a live stream. A bound
                        // cache service downloads directly; otherwise a DOWNLOAD intent starts the
                        // cache service. Group 11 passes autoplay true and group 12 passes false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.getUri(), false, true);
                                break;
                            }
                            final Intent intent = new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", true);
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.getUri(), false, false);
                                break;
                            }
                            final Intent intent = new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel works only through a bound cache service.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete uses the bound cache service, or a DELETE intent when there
                            // is none.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.getUri());
                                break;
                            }
                            final Intent intent = new Intent("fr.evdaro.ayatalkursi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", audioItem.getUri());
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        // The item is stored and progress dialog 3 shown; onPrepareDialog for
                        // dialog 3 starts the fetch.
                        AudioItem trackInfoItem = this.playlist.getItem(position);
                        if (trackInfoItem != null) {
                            trackInfoItem.getTrackType().isLiveStream();
                            this.trackInfoItem = trackInfoItem;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    // Groups 1 to 3 pass the matching RingtoneManager type to setRingtone, each
                    // only while its flag is set.
                    if (this.ringtoneEnabled) {
                        this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        // The alarm menu group 3 maps to TYPE_ALARM.
                        this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                        break;
                    }
                    break;
                }
                case 4: {
                    // Sharing from the context menu describes the selected row, not the playing
                    // track, and falls back to the app name when the text is empty.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                default: {
                    onContextItemSelected = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else {
            onContextItemSelected = super.onContextItemSelected(menuItem);
        }
        return onContextItemSelected;
    }
    
    /**
     * Builds the screen: inflates the music controls, wires the buttons to onClick, applies the
     * theme, restores saved state, then obtains the playlist one of three ways. Binding and
     * receivers are left to onStart.
     */
    public void onCreate(Bundle bundle) {
        // Set when the saved state shows the track-info dialog or a fetch in progress; such a
        // restore asks for a fresh playlist.
        boolean showingTrackInfo = false;
        super.onCreate(bundle);
        this.setContentView(R.layout.audio_list);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitleView = (TextView)inflatedView.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // A parse failure keeps the layout's own color.
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }
        // Each control is optional in the layout; only those found get this activity as click
        // listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View indicator_shuffle_box = this.findViewById(R.id.indicator_shuffle_box);
        if (indicator_shuffle_box != null) {
            indicator_shuffle_box.setOnClickListener(this);
        }
        View indicator_repeat_box = this.findViewById(R.id.indicator_repeat_box);
        if (indicator_repeat_box != null) {
            indicator_repeat_box.setOnClickListener(this);
        }
        
        // theme management
        if (this.themeId == -1)  {
        	this.themeId = ActivityUtils.getThemeId(this);
        }
        
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            ActivityUtils.setupActionBar(supportActionBar, false, listThemer.getSetting(this, "list"));
            ActivityUtils.applyTheme(this, supportActionBar, this.themeId);
        }
        
        ListView listView = this.getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        
        // background image
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.setImage(this.backgroundImage, this.getResources(), R.drawable.audio23817_background_image);
        }
        
        if (bundle != null) {
            // Restores what onSaveInstanceState wrote, including the title, the pending spinner
            // and expandability. A saved trackInfoItem means a fetch was running.
            showingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.startupPending = false;
        // A load or expansion already running in the manager is not started again; only the
        // spinner is shown, and only while expanding. Expandability is computed here just for a
        // fresh start, since a restore reads it from the bundle.
        if (Audio23817_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio23817_track_types, R.array.Audio23817_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio23817_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }
        else {
            // With no running job, expandable playlists are loaded from the stored file. A copy up
            // to one day old is accepted, or 0 forces a fresh one when a track-info restore is
            // pending. Other playlists are built directly and shown.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio23817_track_types, R.array.Audio23817_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                this.playlist = new PlaylistBuilder(this).setFolder("Audio23817/playlist_233669_62321_23817").setResources(this, R.array.Audio23817_track_files, R.array.Audio23817_track_titles, R.array.Audio23817_track_descriptions, R.array.Audio23817_track_types).setLoadMode(LoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.refreshList(listView);
            }
        }
        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycle.onCreate(this);
        ActivityUtils.init(this);
        // The default display's rotation is kept in displayRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }
    
    /**
     * Builds the menu for the long-pressed row: a track-info entry when the item exists, then
     * ringtone (only with telephony), notification, alarm and share entries according to their
     * flags. Each entry's id is the raw adapter position and its group is the action. Rows outside
     * the playlist get no entries.
     */
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
        int position = adapterContextMenuInfo.position + this.headerOffset;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.getTitle());
                contextMenu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dialog 0 is the about box. Dialog 2 inflates the track-info view that onPrepareDialog fills,
     * with listeners for OK and cancel. Dialog 3 is an indeterminate progress dialog shown while
     * info is fetched. The platform creates each dialog once and calls onPrepareDialog before
     * every showing.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog onCreateDialog = null;
        switch (id) {
            case 0: {
                onCreateDialog = AboutDialogs.createAboutDialog(this);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                onCreateDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener(this)).setOnCancelListener(new ResetFlagOnCancelListener(this)).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                onCreateDialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
                break;
            }
            default: {
                onCreateDialog = super.onCreateDialog(id);
                break;
            }
        }
        return onCreateDialog;
    }
    
    /**
     * The share provider gets an intent built from the current track at this moment. The refresh
     * item stays only when needRefreshAction is set, and a spinner requested earlier is shown as
     * soon as the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean onCreateOptionsMenu = true;
        MenuInflater supportMenuInflater = this.getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(this.createShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        supportMenuInflater.inflate(R.menu.default_options_menu, menu);
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                this.showProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        onCreateOptionsMenu = onCreateOptionsMenu && super.onCreateOptionsMenu(menu);
        return onCreateOptionsMenu;
    }
    
    /**
     * Cancels a running info fetch, drops the service reference and releases the background
     * image's drawables.
     */
    protected void onDestroy() {
        ActivityLifecycle.onDestroy(this);
        super.onDestroy();
        final AudioService audioService = this.audioService;
        if (this.decodeTask != null) {
            this.decodeTask.cancel(true);
            this.decodeTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }
    
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        final int index = position + this.headerOffset;
        // A negative index, from a row before the offset, is ignored.
        if (index >= 0) {
            this.playTrack(index);
        }
        super.onListItemClick(list, view, position, id);
    }
    
    /**
     * Returns true for handled items; the rest go to ActivityUtils and then to the superclass.
     * Shuffle choices don't set handled, so they are also offered to both.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so refreshList can restore it after the
                // expansion.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices count as handled only when a playlist exists.
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    final AudioService currentService = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || ActivityUtils.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves list position, player state and current track on every pause, so refreshList can
     * restore them.
     */
    protected void onPause() {
        ActivityLifecycle.onPause(this);
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }
    
    /**
     * Fills dialog 2 with the fetched info, and starts the fetch for dialog 3.
     */
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Acts only while showingTrackInfo is set and the view exists. Each section below has
            // a heading, a line and a text, shown for a non-empty value and hidden otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll task is posted, so it runs after this call returns.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionTask(this, scrollView));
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
        else if (id == 3) {
            // Picks a loader by item kind: live streams use ContentLoadTask on the URI, asset
            // items use MetadataTask on an asset file descriptor, and other items use
            // StreamLoadTask on the URI. Each becomes decodeTask, so onDestroy can cancel it.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.getTrackType().isLiveStream()) {
                    this.trackInfoItem = audioItem;
                    final AltStreamInfoCallback streamInfoCallback = new AltStreamInfoCallback(this, audioItem);
                    final ContentLoadTask contentLoadTask = new ContentLoadTask(streamInfoCallback);
                    this.decodeTask = contentLoadTask;
                    contentLoadTask.execute(new String[] { audioItem.getUri() });
                }
                else {
                    this.trackInfoItem = audioItem;
                    final TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        final MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
                        this.decodeTask = metadataTask;
                        try {
                            final String path = audioItem.getUri();
                            // A screen restored while its playlist still loads has none yet; its
                            // folder is the one both builders here set.
                            final String folder = (this.playlist != null) ? this.playlist.getFolder() : "Audio23817/playlist_233669_62321_23817";
                            String assetPath;
                            // A folder F and the URI track.mp3 give F/track.mp3; a null or empty
                            // folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = String.valueOf(folder) + "/" + path;
                            }
                            else {
                                assetPath = path;
                            }
                            metadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // A missing asset clears the task and the item, then posts
                            // ShowStatusTask for the item on the handler.
                            ex.printStackTrace();
                            this.decodeTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowStatusTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        final StreamLoadTask streamLoadTask = new StreamLoadTask(trackInfoCallback);
                        this.decodeTask = streamLoadTask;
                        streamLoadTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else if (this.handler != null) {
                // A null item, meaning no fetch was requested, posts an error toast task.
                this.handler.post(new ToastTrackInfoError(this));
            }
        }
    }
    
    /**
     * Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
     * modes are checked.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = true;
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedItem = repeatSubMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        result = (result && super.onPrepareOptionsMenu(menu));
        return result;
    }
    
    /**
     * For expandable playlists, the manager's status decides the reload: EXPANDED expands again,
     * SAVED loads the stored file with the one-day limit, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityLifecycle.onRestart();
            final PlaylistStatus status = Audio23817_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.listState = bundle.getParcelable("listState");
    }
    
    /**
     * List state from onRestoreInstanceState is applied once, then cleared so a later resume
     * doesn't apply it again.
     */
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityLifecycle.onResume(this);
    }
    
    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears it.
     */
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * The keys written here are the ones onCreate reads back; the list state is also kept in
     * listState.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshing);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the player service when neither bound nor binding, using the START action with player
     * type 0. Each of the three receivers is registered once; onStop unregisters and nulls them,
     * so every start and stop pair matches. updateSeekBar then draws the current playback state.
     */
    protected void onStart() {
        super.onStart();
        ActivityLifecycle.onStart(this);
        ActivityUtils.updateActionBar(this.getSupportActionBar(), this.themeId);
        // The stream type is re-read from preferences on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("fr.evdaro.ayatalkursi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.evdaro.ayatalkursi.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio23817$AudioServiceReceiver(this);
            this.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.evdaro.ayatalkursi.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio23817$SetRingtoneReceiver(this);
            this.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio23817$PlaylistManagerReceiver(this);
            this.registerReceiver(this.playlistReceiver, intentFilter);
        }
        this.updateSeekBar();
    }
    
    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the info task, unbinds and unregisters the receivers. Cached views are
     * dropped so they are looked up again after a restart.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio23817_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // hideProgress also clears any pending spinner request.
        this.hideProgress();
        ActivityLifecycle.onStop(this);
    }
    
    protected void onUserLeaveHint() {
        final AudioService audioService = this.audioService;
    }
}
