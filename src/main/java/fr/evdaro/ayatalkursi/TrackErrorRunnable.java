package fr.evdaro.ayatalkursi;

/**
 * Shows the track info dialog with only the item's own title and description, when its asset
 * could not be opened: the same as a tag read that found none.
 */
final class TrackErrorRunnable implements Runnable {
    final TrackLoadCallback callback;

    TrackErrorRunnable(Audio23820 audio23820Activity, AudioItem audioItem) {
        callback = new TrackLoadCallback(audio23820Activity, audioItem);
    }

    @Override
    public final void run() {
        callback.onTrackInfo(null);
    }
}
