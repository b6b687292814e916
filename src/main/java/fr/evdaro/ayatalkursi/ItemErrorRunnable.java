package fr.evdaro.ayatalkursi;

/**
 * Shows the track-info dialog with the item's own title and description when its tags could not
 * be read: the same as a tag read that found none.
 */
final class ItemErrorRunnable implements Runnable {
    final LoadCallback callback;

    ItemErrorRunnable(Audio23819 audio23819Activity, AudioItem audioItem) {
        callback = new LoadCallback(audio23819Activity, audioItem);
    }

    @Override
    public final void run() {
        // Passing null is what leaves artist, album and year empty in the dialog.
        callback.onTrackInfo(null);
    }
}
