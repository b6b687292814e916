package fr.evdaro.ayatalkursi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder of its ringtone type, registers the copy with MediaStore
 * and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET";
        try {
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            }
            else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.getUri()).getLastPathSegment());
            InputStream in;
            if (item.isAsset()) {
                in = this.getAssets().open((folder == null || folder.length() == 0) ? item.getUri() : folder + "/" + item.getUri());
            }
            else {
                in = new URL(item.getUri()).openStream();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                in.close();
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // A copy set before is registered already; its old row goes, so the insert succeeds.
            this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not register " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | SecurityException e) {
            action = "fr.evdaro.ayatalkursi.SetRingtoneService.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(broadcast);
    }
}
