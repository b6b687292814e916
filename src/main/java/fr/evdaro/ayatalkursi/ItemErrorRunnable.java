package fr.evdaro.ayatalkursi;

/**
 * Shows the track-info dialog with the item's own title and description when its tags could not
 * be read.
 */
final class ItemErrorRunnable implements Runnable {
    final Audio23819 audioActivity;
    final AudioItem item;

    ItemErrorRunnable(Audio23819 audio23819Activity, AudioItem audioItem) {
        audioActivity = audio23819Activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Audio23819.access$4400(audioActivity);
        Audio23819.access$5100(audioActivity);
        audioActivity.infoTitle = item.getTitle();
        audioActivity.infoArtist = "";
        audioActivity.infoAlbum = "";
        audioActivity.infoYear = "";
        audioActivity.infoShoutcast = "";
        audioActivity.infoDescription = item.getDetails();
        Audio23819.access$4800(audioActivity);
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
