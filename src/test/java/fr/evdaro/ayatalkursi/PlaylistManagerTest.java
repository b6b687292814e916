/*
 * Exercises the playlist manager services of four screens by building each service with its
 * request intent and calling onHandleIntent directly, so each request runs to completion on the
 * test thread. A request's action is built from the module name, it always names the same file,
 * and its outcome is read from the last broadcast. The Audio23817 manager's static current
 * playlist carries state between expand and save, and the file in app storage carries it between
 * save and load. Tests cover an expand-save-load round trip, a missing, stale or unparsable file,
 * and an expand after a cancel.
 */
package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions of the Audio23817 manager begin with this prefix, while extra keys use
     * EXTRA, which has no module part.
     */
    private static final String PREFIX = "fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.";
    private static final String EXTRA = "fr.evdaro.ayatalkursi.PlaylistManager.extra.";
    private static final String FILENAME = "Audio23817_playlist.json";
    private static final String FOLDER = "Audio23817/playlist_233669_62321_23817";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each screen's manager, running one request as its worker thread would. */
    private static final Map<String, Consumer<Intent>> MANAGERS = Map.of(
            "Audio23816", i -> Robolectric.buildService(Audio23816_PlaylistManager.class, i).create().get().onHandleIntent(i),
            "Audio23817", i -> Robolectric.buildService(Audio23817_PlaylistManager.class, i).create().get().onHandleIntent(i),
            "Audio23819", i -> Robolectric.buildService(Audio23819_PlaylistManager.class, i).create().get().onHandleIntent(i),
            "Audio23820", i -> Robolectric.buildService(Audio23820_PlaylistManager.class, i).create().get().onHandleIntent(i));

    /** Runs one request on the real service and returns the last broadcast. */
    private Intent send(String action, Intent intent) {
        return send("Audio23817", action, intent);
    }

    private Intent send(String module, String action, Intent intent) {
        // For example, module Audio23817 with LOAD gives
        // fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.action.LOAD.
        intent.setAction("fr.evdaro.ayatalkursi." + module + ".PlaylistManager.action." + action);
        // Every request names the same file, so a save and the loads after it share one file.
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        MANAGERS.get(module).accept(intent);
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Indexing size minus one fails if nothing was broadcast, so callers rely on each request
        // sending at least one broadcast.
        return sent.get(sent.size() - 1);
    }

    private static PlaylistBuilder screenBuilder() {
        // The screen's settings with no tracks yet; the tracks come from the resource arrays when
        // EXPAND runs.
        return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setFolder(FOLDER).setLoadMode(LoadMode.AUTOMATIC)
                .setPlaylistMode(PlaylistMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).setOwner("fr.evdaro.ayatalkursi.Audio23817");
    }

    @Test
    public void expandSaveAndLoadBringBackTheSameList() {
        Playlist skeleton = screenBuilder().build();
        // EXPAND works on the playlist held in this static, and the test reads the result back
        // from the same static.
        Audio23817_PlaylistManager.setCurrentPlaylist(skeleton);
        Intent expand = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio23817_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio23817_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio23817_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio23817_track_types);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", send("EXPAND", expand).getAction());
        Playlist expanded = Audio23817_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.getCount());
        assertEquals("Second tone", expanded.getItem(1).getTitle());
        assertEquals(FOLDER, expanded.getFolder());
        assertTrue(expanded.isSamePlaylist(skeleton));
        // Shuffling and moving to index 1 before saving lets the load check order and current
        // item, not just the track list.
        expanded.shuffle();
        expanded.setCurrentIndex(1);

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send("SAVE", new Intent()).getAction());
        assertTrue(app.getFileStreamPath(FILENAME).exists());

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send("LOAD", new Intent()).getAction());
        Playlist loaded = Audio23817_PlaylistManager.getCurrentPlaylist();
        // assertNotSame shows that load builds a new playlist rather than handing back the saved
        // object.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.getName(), loaded.getName());
        assertEquals(FOLDER, loaded.getFolder());
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(expanded.getCurrentItem().getUri(), loaded.getCurrentItem().getUri());
        for (int i = 0; i < 2; i++) {
            assertEquals(expanded.getItem(i).getTitle(), loaded.getItem(i).getTitle());
            assertEquals(expanded.getItem(i).getDetails(), loaded.getItem(i).getDetails());
            assertTrue(loaded.getItem(i).isAsset());
        }
    }

    @Test
    public void loadOfNoFileOrAnOldFileLoadsNothing() {
        Intent notLoaded = send("LOAD", new Intent());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // 2 * 24 * 60 * 60 * 1000 = 172800000 ms. Backdating creation by that much makes the saved
        // file load as STALE.
        long twoDays = 2L * 24 * 60 * 60 * 1000;
        Audio23817_PlaylistManager.setCurrentPlaylist(screenBuilder().setCreated(System.currentTimeMillis() - twoDays).build());
        send("SAVE", new Intent());
        Intent stale = send("LOAD", new Intent());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aLoadOfAFileThatDoesNotParseEndsInErrorLoading() throws Exception {
        for (String module : MANAGERS.keySet()) {
            // Mode 0 is MODE_PRIVATE, which overwrites the file, so every manager reads the same
            // unparsable text.
            try (OutputStream out = app.openFileOutput(FILENAME, 0)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            Intent notLoaded = send(module, "LOAD", new Intent());
            // The module name is the assertion message, so a failure names the manager that broke.
            assertEquals(module, "fr.evdaro.ayatalkursi." + module + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals(module, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() {
        String prefix = "fr.evdaro.ayatalkursi.Audio23820.PlaylistManager.";
        Audio23820_PlaylistManager.setLoadedPlaylist(screenBuilder().build());
        // CANCEL goes through onStartCommand and EXPAND through onHandleIntent on this same
        // instance, so the expand runs after the cancel has been received.
        Audio23820_PlaylistManager manager = Robolectric.buildService(Audio23820_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Counting broadcasts beforehand checks that the expand sends exactly one.
        int before = shadowOf(app).getBroadcastIntents().size();
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(prefix + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }
}
