/*
 * On its worker thread, flattens the map from the intent into a parcel and writes the marshalled
 * bytes to the named private file, replacing its contents. It then broadcasts SAVED, or ERROR on
 * an I/O failure, with the filename so the requester can match the answer.
 */
package fr.evdaro.ayatalkursi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's private files.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "fr.evdaro.ayatalkursi.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra("fr.evdaro.ayatalkursi.extra.AUDIO_CACHE");
        // Starts as success and turns to ERROR only if writing throws; it becomes the suffix of
        // the broadcast action below.
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent answer = new Intent("fr.evdaro.ayatalkursi.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(answer);
    }
}
