/*
 * Does the playlist work for the "Audio23817" screen on a single IntentService worker thread: it
 * loads a stored playlist, expands it with tracks from string-array resources, and saves it,
 * reporting each result by broadcast. The static currentPlaylist links the jobs: LOAD fills it
 * only when the stored copy is fresh enough, and EXPAND and SAVE read it, so one of those two
 * needs a LOAD or setCurrentPlaylist call before it. Before each broadcast the status is committed
 * to private shared preferences, where the static helpers read it. Cancellation comes through
 * onStartCommand on the main thread, which marks the store and builder the worker is using.
 */
package fr.evdaro.ayatalkursi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23817_PlaylistManager extends IntentService {

    /**
     * Used in the action, broadcast and preference names, which keeps this screen's stored status
     * and broadcasts apart from other managers'; the EXTRA keys do not include it.
     */
    private static final String SCREEN_NAME = "Audio23817";
    private static final String ACTION_LOAD   = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME                   = "fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS          = "fr.evdaro.ayatalkursi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID               = "fr.evdaro.ayatalkursi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "fr.evdaro.ayatalkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "fr.evdaro.ayatalkursi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "fr.evdaro.ayatalkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS                     = "fr.evdaro.ayatalkursi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "fr.evdaro.ayatalkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID                = "fr.evdaro.ayatalkursi.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED               = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED           = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED             = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED                = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager.broadcast.ERROR";

    private static final String PREFERENCES_NAME = "fr.evdaro.ayatalkursi." + SCREEN_NAME + ".PlaylistManager";

    /**
     * Shared across instances in the process because it is static; it is written by LOAD, a
     * successful EXPAND or setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent) both use them.
     */
    volatile private PlaylistFileStore storage;
    volatile private PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this and nothing here clears it, so any later LOAD or EXPAND in
     * the same instance ends as cancelled.
     */
    volatile private boolean cancelled;
    /**
     * Last value given to setStatus, sent as EXTRA_STATUS; the static helpers use the stored
     * preference, not this field.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio23817_PlaylistManager() {
        super("Audio23817_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Based on the stored status, which can be left over from a job of an earlier instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return (curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return (curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status field at call time, so the failure status must be set first; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename,  String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);

    }

    /**
     * Gives a playlist only for a load that neither failed nor was cancelled and that passes the
     * age check; any other outcome is null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long now;
        long lastRefreshedTimestamp;
        long age;

        storage = new PlaylistFileStore();
        if (storage != null) {
            try {
                // Read before loading so the load time is not added to the age.
                now = System.currentTimeMillis();
                storage.load(this, filename);
                lastRefreshedTimestamp = storage.lastRefreshed;
                // A cancelled load leaves the status at LOADING and returns null, and the caller
                // then reports CANCELLED_LOADING; a failed one is ERROR_LOADING, sent as NOT_LOADED.
                if (! storage.isCancelled() && ! storage.hasFailed()) {
                    age = now - lastRefreshedTimestamp;
                    // The check is off when maxAge is zero or negative, and a negative age counts
                    // as stale. Example: with maxAge 3,600,000 ms (one hour) and a refresh
                    // 1,800,000 ms ago, age is within range, so the playlist is built and status
                    // becomes FRESH.
                    if ((maxAge > 0l) && ((age < 0l) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * UNKNOWN until a status has been stored; a stored string that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise the status
     * goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error
     * broadcast if save throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;
        Intent intent;

        if ((playlist == null) || (filename == null) || (filename.length() <= 0)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // From here on, CANCEL and onDestroy act on this save store.
            storage = new PlaylistFileStore(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    if (success) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                success = false;
            }
        }
        if (! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit is synchronous, so the value is stored before the broadcast that follows and
     * getStatus already returns it.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor  prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left running during SAVING so a write is not cut short; loads and builds
        // still pending or running are cancelled.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
            storage.state = TaskState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Resources res;
        Playlist playlist = null;
        Playlist source;
        Intent outIntent;
        String filename;
        long maxAge;
        int track_types_id;
        int filenames_id;
        int titles_id;
        int descriptions_id;
        String identifier;
        boolean saveOnExpanded;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is validated, so an empty request still shows
                // LOADING briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The expander test covers a builder left cancelled by an earlier EXPAND in
                    // this instance.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before sending, so receivers that read getCurrentPlaylist
                            // see the loaded playlist.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(outIntent);
                        }
                    } else {
                        outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, using the status loadPlaylist
                        // set, such as STALE or NOT_FOUND.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(outIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Without a loaded playlist there is nothing to expand, so the job ends in
                // ERROR_EXPANDING with no filename or id.
                if ((source = currentPlaylist) != null) {
                    identifier = source.getId();
                    // A missing id stays 0, and getStringArray throws Resources.NotFoundException
                    // for an id with no resource, so all four arrays must be supplied.
                    track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenames_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also gives true here; the later save then fails with
                    // ERROR_SAVING after EXPANDED has been broadcast.
                    saveOnExpanded = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.getId());
                    } else if (source != null) {
                        if (((res = getResources()) != null)) {
                            // Metadata is copied from the source; the tracks come from the four
                            // resource arrays in the order filenames, titles, descriptions, types.
                            if ((expander = new PlaylistBuilder(source.getId(), source.getName())) != null) {
                                playlist = expander
                                .setDescription(source.getDescription())
                                .setArtwork(source.getArtwork())
                                .setCategory(source.getCategory())
                                .setCreated(source.getCreated())
                                .addTracks(res.getStringArray(filenames_id), res.getStringArray(titles_id), res.getStringArray(descriptions_id), res.getStringArray(track_types_id))
                                .build();
                            }
                        }
                    }
                    if (cancelled) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if ((expander == null) || ! expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                outIntent = new Intent();
                                outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Swapped in before the broadcast, so a SAVE that follows writes
                                // the expanded playlist.
                                currentPlaylist = playlist;
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                                sendBroadcast(outIntent);
                            }
                            if (saveOnExpanded) {
                                // Runs on the same thread right after the EXPANDED broadcast,
                                // moving status to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, identifier);
                        }
                    } else {
                        // Reached when onStartCommand or onDestroy cancelled the builder during
                        // the build.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, identifier);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Also set inside savePlaylist; setting it here means a save rejected for a
                // missing playlist or filename still passes through SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    /**
     * Handles CANCEL on the main thread right away, because onHandleIntent would only see it after
     * the current job finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (storage != null) {
                storage.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
