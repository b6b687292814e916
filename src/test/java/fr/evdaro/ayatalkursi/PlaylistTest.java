/*
 * Tests the Playlist model and its helpers without services. It covers moving next and previous
 * under each repeat mode, shuffling and the return to sequential order, parceling an AudioItem,
 * and the adapter's rows. The tracks helper builds a playlist in which the file, title,
 * description and type arrays are the same names.
 */
package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".ogg";
        }
        // One array serves as files, titles, descriptions and types, so each title equals its file
        // name, as the adapter test expects.
        return new PlaylistBuilder("id", "name").addTracks(files, files, files, files).build();
    }

    @Test
    public void moveToNextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(2);
        // The first MANUAL move on a fresh playlist lands on index 0.
        assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(AdvanceMode.COMPLETED));
        // With the default mode, completing the last of two tracks returns false and leaves the
        // index at 1.
        assertFalse(playlist.moveToNext(AdvanceMode.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(playlist.moveToNext(AdvanceMode.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps forward from 1 to 0, and previous then wraps back from 0 to 1.
        assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.OFF);
        // With OFF, previous goes from 1 to 0 and then fails at 0, without wrapping.
        assertTrue(playlist.previous());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // An empty playlist can move in neither direction.
        assertFalse(tracks(0).moveToNext(AdvanceMode.MANUAL));
        assertFalse(tracks(0).previous());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndSequentialRestoresTheArrayOrder() {
        Playlist playlist = tracks(20);
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        // With 20 tracks, a shuffle that leaves the original order is very unlikely, so this check
        // is not expected to fail by chance.
        assertFalse(playlist.hasSameOrder(tracks(20)));

        playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        assertTrue(playlist.hasSameOrder(tracks(20)));
        // Back in SEQUENTIAL, the current index follows the kept item back to 5.
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcelWithItsTrackType() {
        AudioItem item = new AudioItem("http://localhost/a.ogg", "Title", "Details", "url");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before the item is read back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Title", copy.getTitle());
        assertEquals("Details", copy.getDetails());
        assertTrue(copy.isRemote() && copy.isDownloadable());
        // Type "url" with an http source makes the item remote and downloadable, but not an asset,
        // a live stream or local.
        assertFalse(copy.isAsset() || copy.getTrackType().isLiveStream() || copy.getTrackType().isLocal());
    }

    @Test
    public void adapterShowsEachTitleInTheScreenRow() {
        Playlist playlist = tracks(2);
        PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), playlist, R.layout.audio_list_row_audio23817);
        assertEquals("track1.ogg", ((TextView) adapter.getView(1, null, null)).getText().toString());
        assertSame(playlist.getItem(1), adapter.getItem(1));
    }
}
