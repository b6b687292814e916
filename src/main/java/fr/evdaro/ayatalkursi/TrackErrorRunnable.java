package fr.evdaro.ayatalkursi;

/**
 * Shows the track info dialog with only the item's own title and description, when its asset
 * could not be opened.
 */
final class TrackErrorRunnable implements Runnable {
    final Audio23820 audioActivity;
    final AudioItem item;

    TrackErrorRunnable(Audio23820 audio23820Activity, AudioItem audioItem) {
        audioActivity = audio23820Activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoItem = null;
        audioActivity.trackInfoTask = null;
        audioActivity.trackInfoTitle = item.getTitle();
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
