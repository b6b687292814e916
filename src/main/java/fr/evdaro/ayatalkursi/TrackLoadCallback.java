package fr.evdaro.ayatalkursi;

/**
 * Shows the track info dialog for a file once its tags have been read.
 */
final class TrackLoadCallback implements TrackInfoListener {
    final Audio23820 audioActivity;
    final AudioItem item;

    TrackLoadCallback(Audio23820 audio23820Activity, AudioItem audioItem) {
        audioActivity = audio23820Activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoItem = null;
        audioActivity.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with empty artist, album and year.
        audioActivity.trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : "";
        audioActivity.trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : "";
        audioActivity.trackInfoYear = trackInfo != null ? trackInfo.getYear() : "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.trackInfoTask = null;
        audioActivity.showDialog(2);
    }
}
