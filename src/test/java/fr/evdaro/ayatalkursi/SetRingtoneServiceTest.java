/*
 * Runs the ringtone service on the test thread and checks the broadcast it ends with. A minimal
 * provider registered under the "media" authority keeps the values the service inserts. The
 * success test checks the default ringtone URI, that the copy is named after the track inside a
 * Ringtones folder, and that its length equals the asset's. The other test checks that an unknown
 * asset folder ends in ERROR.
 */
package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: the MediaStore provider of a device, which Robolectric lacks. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can read what the service inserted once handleIntent returns. It
         * holds only the latest insert.
         */
        static ContentValues inserted;

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return "audio/ogg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 1);
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // This provider stores no rows, so a query finds nothing.
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the service as the screens' context menu does and returns the broadcast it sent. */
    private String setAsRingtone(String folder) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Playlist playlist = new PlaylistBuilder(app).setFolder(folder).setResources(app, R.array.Audio23817_track_files,
                R.array.Audio23817_track_titles, R.array.Audio23817_track_descriptions, R.array.Audio23817_track_types).build();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the request on the test thread, so its broadcast is already recorded
        // when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsAShippedTrackAsRingtone() throws Exception {
        assertEquals("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET", setAsRingtone("Audio23817/playlist_233669_62321_23817"));
        assertEquals(Uri.parse("content://media/external/audio/media/1"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        File copy = new File(MediaStoreProvider.inserted.getAsString("_data"));
        // Item 0 of the bundled list is the file track1.ogg.
        assertEquals("Ringtones/track1.ogg", copy.getParentFile().getName() + "/" + copy.getName());
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio23817/playlist_233669_62321_23817/track1.ogg")) {
            // Equal lengths show that the whole asset was copied.
            assertEquals(asset.getLength(), copy.length());
        }
    }

    @Test
    public void anUnknownFolderSendsError() {
        assertEquals("fr.evdaro.ayatalkursi.SetRingtoneService.ERROR", setAsRingtone("Audio23817/unknown"));
    }
}
