/*
 * Shows dialog 2 for an item with only its title and details. It removes dialog 3, drops the
 * pending decode task and item, blanks artist, album, year and stream status, and resets the
 * scroll to the top.
 */
package fr.evdaro.ayatalkursi;

final class ShowStatusTask implements Runnable {
    final Audio23817 audioActivity;
    final AudioItem item;

    ShowStatusTask(Audio23817 audio23817Activity, AudioItem audioItem) {
        audioActivity = audio23817Activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoItem = null;
        audioActivity.decodeTask = null;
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
