/*
 * Fills the Audio23817 screen's track-info fields from Shoutcast stream metadata for one item and
 * shows dialog 2, after removing dialog 3 and dropping the pending item and decode task.
 */
package fr.evdaro.ayatalkursi;

final class AltStreamInfoCallback implements ShoutcastMetadataListener {
    final Audio23817 audioActivity;
    final AudioItem item;

    AltStreamInfoCallback(Audio23817 audio23817Activity, AudioItem audioItem) {
        audioActivity = audio23817Activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastMetadata(ShoutcastMetadata shoutcastMetadata) {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoItem = null;
        // A null result, or the shared empty instance compared by identity, falls back to the
        // item's own title and an empty stream status.
        if (shoutcastMetadata == null || shoutcastMetadata == ShoutcastMetadata.empty()) {
            audioActivity.trackInfoTitle = item.getTitle();
            audioActivity.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastMetadata.getSongTitle().length() > 0) {
                // For example, item title Radio and song title News give Radio, two line
                // separators, then News, so the song sits one blank line under the title.
                StringBuilder title = new StringBuilder().append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(shoutcastMetadata.getSongTitle());
                audioActivity.trackInfoTitle = title.toString();
            } else {
                audioActivity.trackInfoTitle = item.getTitle();
            }
            // The status text has one line each: online when getStatus is nonzero, otherwise
            // offline, then current and unique listeners, peak, maximum and bitrate.
            String status = (shoutcastMetadata.getStatus() != 0 ? audioActivity.getString(R.string.metadata_status_online) : audioActivity.getString(R.string.metadata_status_offline)) + lineSeparator + audioActivity.getString(R.string.metadata_current_listeners, shoutcastMetadata.getCurrentListeners(), shoutcastMetadata.getUniqueListeners()) + lineSeparator + audioActivity.getString(R.string.metadata_peak_listeners, shoutcastMetadata.getPeakListeners()) + lineSeparator + audioActivity.getString(R.string.metadata_max_listeners, shoutcastMetadata.getMaxListeners()) + lineSeparator + audioActivity.getString(R.string.metadata_bitrate, shoutcastMetadata.getBitrate());
            audioActivity.trackInfoShoutcast = status;
        }
        // Stream metadata carries no artist, album or year, so those fields are cleared and the
        // scroll position is reset to the top.
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoDescription = item.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.decodeTask = null;
        audioActivity.showDialog(2);
    }
}
