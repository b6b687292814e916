package fr.evdaro.ayatalkursi;

final class ShowStatusTaskLegacy implements Runnable {
    final Audio23818 audioActivity;
    final AudioItem item;

    ShowStatusTaskLegacy(Audio23818 audio23818Activity, AudioItem audioItem) {
        audioActivity = audio23818Activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the track-info callbacks, the state is reset before the fields are filled, not
        // after the flag is set.
        audioActivity.removeDialog(3);
        Audio23818.hideProgress(audioActivity);
        Audio23818.resetTrackInfo(audioActivity);
        audioActivity.trackInfoTitle = item.getTitle();
        // Only the item's own title and details are shown. All tag and stream fields are blanked.
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDetails = item.getDetails();
        Audio23818.updateTrackInfoViews(audioActivity);
        // Cleared again by the dialog's cancel and click listeners.
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
