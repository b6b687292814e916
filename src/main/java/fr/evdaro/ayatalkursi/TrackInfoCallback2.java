package fr.evdaro.ayatalkursi;

/**
 * Shows the track info dialog for a stream once its server status has been read.
 */
final class TrackInfoCallback2 implements ShoutcastMetadataListener {
    final Audio23820 audioActivity;
    final AudioItem item;

    TrackInfoCallback2(Audio23820 audio23820Activity, AudioItem audioItem) {
        audioActivity = audio23820Activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastMetadata(ShoutcastMetadata shoutcastMetadata) {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoItem = null;
        audioActivity.trackInfoTitle = item.getTitle();
        audioActivity.trackInfoShoutcast = "";
        if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastMetadata.getSongTitle().length() > 0) {
                audioActivity.trackInfoTitle += lineSeparator + lineSeparator + shoutcastMetadata.getSongTitle();
            }
            audioActivity.trackInfoShoutcast = (shoutcastMetadata.getStatus() != 0
                ? audioActivity.getString(R.string.metadata_status_online)
                : audioActivity.getString(R.string.metadata_status_offline))
                + lineSeparator + audioActivity.getString(R.string.metadata_current_listeners,
                    shoutcastMetadata.getCurrentListeners(), shoutcastMetadata.getUniqueListeners())
                + lineSeparator + audioActivity.getString(R.string.metadata_peak_listeners, shoutcastMetadata.getPeakListeners())
                + lineSeparator + audioActivity.getString(R.string.metadata_max_listeners, shoutcastMetadata.getMaxListeners())
                + lineSeparator + audioActivity.getString(R.string.metadata_bitrate, shoutcastMetadata.getBitrate());
        }
        // Streams carry no tags.
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoDescription = item.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.trackInfoTask = null;
        audioActivity.showDialog(2);
    }
}
