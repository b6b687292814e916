/*
 * Fills the Audio23817 track-info fields from fetched track info for one item and shows dialog 2,
 * after removing dialog 3 and clearing the pending item and decode task.
 */
package fr.evdaro.ayatalkursi;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio23817 audioActivity;
    final AudioItem item;

    TrackInfoCallback(Audio23817 audio23817Activity, AudioItem audioItem) {
        audioActivity = audio23817Activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoItem = null;
        audioActivity.trackInfoTitle = item.getTitle();
        // A null result keeps the title and details but blanks artist, album and year; the stream
        // status is blank in either case.
        if (trackInfo != null) {
            audioActivity.trackInfoArtist = trackInfo.getArtist();
            audioActivity.trackInfoAlbum = trackInfo.getAlbum();
            audioActivity.trackInfoYear = trackInfo.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.decodeTask = null;
        audioActivity.showDialog(2);
    }
}
