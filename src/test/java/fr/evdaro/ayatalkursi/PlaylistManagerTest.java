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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "fr.evdaro.ayatalkursi.Audio23817.PlaylistManager.";
    private static final String EXTRA = "fr.evdaro.ayatalkursi.PlaylistManager.extra.";
    private static final String FILENAME = "Audio23817_playlist.json";
    private static final String FOLDER = "Audio23817/playlist_233669_62321_23817";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one request on the real service, as its worker thread would, and returns the last broadcast. */
    private Intent send(String action, Intent intent) {
        intent.setAction(PREFIX + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        Robolectric.buildService(Audio23817_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static PlaylistBuilder screenBuilder() {
        return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setFolder(FOLDER).setLoadMode(LoadMode.AUTOMATIC)
                .setPlaylistMode(PlaylistMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).setOwner("fr.evdaro.ayatalkursi.Audio23817");
    }

    @Test
    public void expandSaveAndLoadBringBackTheSameList() {
        Playlist skeleton = screenBuilder().build();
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
        expanded.shuffle();
        expanded.setCurrentIndex(1);

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send("SAVE", new Intent()).getAction());
        assertTrue(app.getFileStreamPath(FILENAME).exists());

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send("LOAD", new Intent()).getAction());
        Playlist loaded = Audio23817_PlaylistManager.getCurrentPlaylist();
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

        long twoDays = 2L * 24 * 60 * 60 * 1000;
        Audio23817_PlaylistManager.setCurrentPlaylist(screenBuilder().setCreated(System.currentTimeMillis() - twoDays).build());
        send("SAVE", new Intent());
        Intent stale = send("LOAD", new Intent());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }
}
