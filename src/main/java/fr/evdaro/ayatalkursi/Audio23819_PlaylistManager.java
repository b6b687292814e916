/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picking the work from the intent action. Each step records a PlaylistStatus in the
 * status field and in private shared preferences, so other components can poll it through
 * readStatus and the is… helpers. Each outcome is then announced by a broadcast. The playlist
 * produced by a load or expansion is kept in a static field, so EXPAND and SAVE only work after an
 * earlier LOAD or EXPAND has filled it. A CANCEL intent acts in onStartCommand on the main thread,
 * raising flags that the worker checks once loading ends and around the expansion.
 */
package fr.evdaro.ayatalkursi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static fr.evdaro.ayatalkursi.PlaylistStatus.*;

/**
 * {@link IntentService} that loads, expands and saves a playlist, reporting each step through
 * broadcasts and a status kept in shared preferences.
 */
public class Audio23819_PlaylistManager extends IntentService {

    /**
     * Preference file holding only the current status under PREFS_KEY_STATUS; its name is specific
     * to this class, so the status is not shared with other managers.
     */
    private static final String PREFERENCES_NAME = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent; CANCEL takes effect earlier, in onStartCommand, and is a
     * no-op once it reaches the worker.
     */
    private static final String ACTION_LOAD = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.action.CANCEL";

    /**
     * Actions of outgoing broadcasts, all sent with CATEGORY_DEFAULT; ERROR is sent for failures
     * and cancellations through broadcastError, while NOT_LOADED covers a load that ended without
     * a usable playlist and without a cancel.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "fr.evdaro.ayatalkursi.Audio23819.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used by both incoming and outgoing intents; unlike the actions they carry no
     * class prefix. The four resource-id extras name string-array resources read during expansion.
     */
    private static final String EXTRA_FILENAME = "fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "fr.evdaro.ayatalkursi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "fr.evdaro.ayatalkursi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.evdaro.ayatalkursi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "fr.evdaro.ayatalkursi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.evdaro.ayatalkursi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.evdaro.ayatalkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.evdaro.ayatalkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.evdaro.ayatalkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Static, so it outlives a single service instance; set after a successful load or expansion
     * and read back as the input of EXPAND and SAVE, and by callers through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Store of the current load or save, and builder of the current expansion; volatile because
     * onStartCommand and onDestroy cancel them from the main thread while the worker thread uses
     * them.
     */
    private volatile PlaylistFileStore storage;
    private volatile PlaylistBuilder expander;
    /**
     * Only ever set to true here, so after one CANCEL every later LOAD or EXPAND handled by this
     * instance also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus; broadcastError and the NOT_LOADED broadcast send its name,
     * so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Audio23819_PlaylistManager() {
        super("Audio23819_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none was stored; the stored
     * text is the enum name, turned back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
                    UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Each poll helper reads the persisted status afresh, so it reflects the worker's progress
     * from any component holding a context.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread when the service stops. A store that is running or pending is
        // marked CANCELLED, except while the status is SAVING, so a save in progress is left
        // untouched.
        if (status != SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = TaskState.CANCELLED;
        }
        // An expansion still running or pending is cancelled through its builder.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first so pollers see the request; a missing max-age extra falls
            // back to one day.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty filename fails at once with ERROR_LOADING; when it is null the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist records the load outcome in the status itself and returns
                    // non-null only when the file was read and found fresh.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over every other outcome: a CANCEL seen by the flag, the
                    // store or the builder turns any result, even a loaded playlist, into
                    // CANCELLED_LOADING and an error broadcast.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // No playlist and no cancel: the broadcast carries the status left by
                        // loadPlaylist, for example STALE for a file older than maxAge or
                        // NOT_FOUND for a missing one.
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(outIntent);
                    } else if (playlist != null) {
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is shared before the broadcast is sent, so a receiver can
                        // fetch it with getLoadedPlaylist; the status stays FRESH as set in
                        // loadPlaylist.
                        Audio23819_PlaylistManager.loadedPlaylist = playlist;
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the shared playlist; with none it fails with ERROR_EXPANDING and
                // an error broadcast with only the status extra.
                setStatus(EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                String plId = null;
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    plId = playlist.getId();
                    // define all playlist tracks files and media info
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    // These resource ids, like the one above, default to 0 when their extra is
                    // absent; they name the string arrays of files, titles, descriptions and track
                    // types.
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than the empty string;
                    // a null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveOnExpanded =
                                !"".equals(filename) && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                    // check if the playlist expansion wasn't cancelled
                    // already before to start
                    if (cancelled) {
                        // A CANCEL that arrived before this intent was handled skips the expansion
                        // entirely.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is stored in the field so onStartCommand or onDestroy
                            // can cancel it while tracks are added.
                            expander = new PlaylistBuilder(
                                    playlist.getId(), playlist.getName());
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descs = resources
                                        .getStringArray(descResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // The result keeps the id, name, description, category, artwork
                                // and language of the loaded playlist and gains tracks from the
                                // four arrays, passed in files, titles, descriptions, types order.
                                expandedPlaylist = expander
                                        .setDescription(playlist.getDescription())
                                        .setCategory(playlist.getCategory())
                                        .setArtwork(playlist.getArtwork())
                                        .setLanguage(playlist.getLanguage())
                                        .addTracks(files, titles,
                                                descs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Outcomes are checked in this order: an early CANCEL already reported, a
                    // cancel that reached the builder, a null result, then success.
                    if (cancelled) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (expandedPlaylist == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, plId);
                    } else {
                        setStatus(EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a following SAVE
                            // intent writes the expanded version.
                            Audio23819_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.getId());
                            sendBroadcast(outIntent);
                        }
                        // The optional save runs in the same worker call, moving the status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveOnExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the shared playlist; a missing playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                setStatus(SAVING);
                savePlaylist(getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while the worker thread is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then repeats the cancellation for any store or
                // builder still running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on staleness, failure, cancellation or a missing file, recording which in the
     * status; a cancelled load that did not fail leaves the status at LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new PlaylistFileStore();
        if (storage != null) {
            try {
                // The clock is read before loading so the time the load takes does not count
                // toward the file's age.
                final long beforeLoad = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled()
                        && !storage.hasFailed()) {
                    final long created = storage.lastRefreshed;
                    // Example: maxAge 86400000 and lastRefreshed 90000000 ms before beforeLoad
                    // give delay 90000000, above the limit, so the result is STALE with no
                    // playlist. A negative delay also counts as stale, and a maxAge of 0 or less
                    // turns the check off.
                    final long delay = beforeLoad - created;
                    if ((maxAgeMillisecs > 0L)
                            && (delay < 0L || delay > maxAgeMillisecs)) {
                        setStatus(STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND; this catch must precede the IOException
                // one because FileNotFoundException is its subclass.
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
     * through a new store that replaces the field, so a CANCEL during the write reaches this
     * store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            storage = new PlaylistFileStore(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    // SAVED and its broadcast follow only a save that returned without an
                    // IOException.
                    setStatus(SAVED);
                    final Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(outIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status, then persists its enum name for readStatus; commit writes
     * synchronously on this worker thread, so the value is stored before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS,
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, which tells receivers what failed or
     * was cancelled; the filename and playlist-id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(outIntent);
    }

}
