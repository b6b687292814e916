/*
 * Reads the tags of one asset file on a worker thread. On completion it hands the resulting
 * TrackInfo to the listener, or null if reading failed.
 */
package fr.evdaro.ayatalkursi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file.
 */
final class MetadataTask extends DecodeTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. Offset and length select the asset's bytes within
            // the file the descriptor opens.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed each time.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.listener.onTrackInfo(info);
    }
}
