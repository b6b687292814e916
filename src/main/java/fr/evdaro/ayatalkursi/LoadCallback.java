/*
 * Receives the tags read for a bundled track and fills the audio activity's track-info fields from
 * them. The steps match the stream callback: close progress dialog 3, clear the pending item, set
 * the fields, mark the info as showing, clear the load task and show dialog 2.
 */
package fr.evdaro.ayatalkursi;

final class LoadCallback implements TrackInfoListener {
    final Audio23819 audioActivity;
    final AudioItem item;

    LoadCallback(Audio23819 audio23819Activity, AudioItem audioItem) {
        audioActivity = audio23819Activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioActivity.removeDialog(3);
        Audio23819.clearPendingItem(audioActivity);
        audioActivity.infoTitle = item.getTitle();
        // A null TrackInfo means the tags could not be read. The fields are blanked so nothing
        // from an earlier track remains.
        if (trackInfo != null) {
            audioActivity.infoArtist = trackInfo.getArtist();
            audioActivity.infoAlbum = trackInfo.getAlbum();
            audioActivity.infoYear = trackInfo.getYear();
        } else {
            audioActivity.infoArtist = "";
            audioActivity.infoAlbum = "";
            audioActivity.infoYear = "";
        }
        audioActivity.infoShoutcast = "";
        audioActivity.infoDescription = item.getDetails();
        Audio23819.resetTrackInfoScroll(audioActivity);
        audioActivity.showingTrackInfo = true;
        Audio23819.clearLoadTask(audioActivity);
        audioActivity.showDialog(2);
    }
}
