package fr.evdaro.ayatalkursi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then calls its callback if the file is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback aCallback) {
        callback = aCallback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        // delete() returns false when the file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected final void onPostExecute(Boolean deleted) {
        // This runs on the main thread. No callback means the cache entry stays as it was.
        if (deleted.booleanValue()) {
            callback.onFileDeleted();
        }
    }
}
