/*
 * Runs on the IntentService worker thread: reads the whole named file, unmarshalls it as a parcel
 * and rebuilds the cache map from it. It then broadcasts LOADED with the map, or ERROR on an I/O
 * failure. Both answers carry the filename, so a receiver can match the answer to its request.
 */
package fr.evdaro.ayatalkursi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the named file.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "fr.evdaro.ayatalkursi.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent answer = new Intent("fr.evdaro.ayatalkursi.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try {
            // getFileStreamPath resolves the name in the same private files directory that
            // AudioCacheSaver's openFileOutput writes to. If the file is missing, opening the
            // stream throws an IOException and the answer is ERROR.
            File file = getFileStreamPath(filename);
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is rewound for
            // createFromParcel to start at the count.
            parcel.setDataPosition(0);
            answer.putExtra("fr.evdaro.ayatalkursi.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException e) {
            answer.setAction("fr.evdaro.ayatalkursi.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(answer);
    }
}
