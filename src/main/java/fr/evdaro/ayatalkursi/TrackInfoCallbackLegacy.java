package fr.evdaro.ayatalkursi;

final class TrackInfoCallbackLegacy implements TrackInfoListener {
    final Audio23818 audioActivity;
    final AudioItem item;

    TrackInfoCallbackLegacy(Audio23818 audio23818Activity, AudioItem audioItem) {
        audioActivity = audio23818Activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown with the fetched details.
        audioActivity.removeDialog(3);
        Audio23818.hideProgress(audioActivity);
        audioActivity.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            audioActivity.trackInfoArtist = trackInfo.getArtist();
            audioActivity.trackInfoAlbum = trackInfo.getAlbum();
            audioActivity.trackInfoYear = trackInfo.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        // Shoutcast text is cleared so text from an earlier stream item does not appear with a
        // file's tags.
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDetails = item.getDetails();
        Audio23818.updateTrackInfoViews(audioActivity);
        // The flag is set before showDialog. The dialog's cancel and click listeners clear it
        // again.
        audioActivity.showingTrackInfo = true;
        Audio23818.resetTrackInfo(audioActivity);
        audioActivity.showDialog(2);
    }
}
