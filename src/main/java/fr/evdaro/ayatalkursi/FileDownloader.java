/*
 * Each intent other than CANCEL is handled in turn on the worker thread. It announces DOWNLOADING,
 * fetches the URI with the given Accept header, checks the status code and the MIME type, and
 * copies the body into the target file. It ends by announcing DOWNLOADED, CANCELLED or ERROR, each
 * carrying FROM_URI. Cancelling works through the shared cancelledUri: onStartCommand sets it on
 * the main thread as soon as a CANCEL arrives, the copy loop checks it between reads, and the
 * CANCEL intent clears it when its own turn in the queue comes.
 */
package fr.evdaro.ayatalkursi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, refusing the answers whose
 * MIME type is listed in UNACCEPTABLE_MIME_TYPES. CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_FROM_URI = "fr.evdaro.ayatalkursi.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "fr.evdaro.ayatalkursi.extra.TO_PATH";
    private static final String BROADCAST = "fr.evdaro.ayatalkursi.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "fr.evdaro.ayatalkursi.FileDownloader.action.CANCEL";
    /** Set on the main thread by CANCEL: the URI whose download, running or queued, stops. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent answer(String action, String fromUri) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = answer("ERROR", fromUri);
        intent.putExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before the intent joins the worker queue, so a download that is already
        // running sees the cancellation without waiting for its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Queued behind the downloads it cancels, so it is spent when it comes up.
            cancelledUri = null;
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        ArrayList<String> refused = intent.getStringArrayListExtra("fr.evdaro.ayatalkursi.extra.UNACCEPTABLE_MIME_TYPES");
        sendBroadcast(answer("DOWNLOADING", fromUri).putExtra(EXTRA_TO_PATH, toPath));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("fr.evdaro.ayatalkursi.extra.ACCEPT_HEADER"));
                // Only 200 is accepted. Any other code is reported with the server's reason
                // phrase, such as "404 Not Found", and no file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    broadcastError(fromUri, connection.getResponseCode() + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                // Parameters after ";" are dropped before the lookup, so "text/html;
                // charset=utf-8" is checked as "text/html".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    broadcastError(fromUri, "Unacceptable MIME type " + type);
                    return;
                }
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(toPath);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs before each read, so at most one more buffer of up to
                    // 8192 bytes is written after a CANCEL. read returning -1 at the end of the
                    // body ends the loop.
                    while (!fromUri.equals(cancelledUri) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                // On cancellation the partial file is deleted before CANCELLED goes out.
                if (fromUri.equals(cancelledUri)) {
                    new File(toPath).delete();
                    sendBroadcast(answer("CANCELLED", fromUri));
                    return;
                }
            } finally {
                // disconnect runs on every exit from this block, including the early returns after
                // an error or a cancellation.
                connection.disconnect();
            }
        } catch (IOException e) {
            broadcastError(fromUri, e.toString());
            return;
        }
        Intent downloaded = answer("DOWNLOADED", fromUri).putExtra(EXTRA_TO_PATH, toPath);
        // AUTOPLAY is passed through from the request unchanged, false when absent, for the
        // receiver to act on.
        sendBroadcast(downloaded.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", intent.getBooleanExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", false)));
    }
}
