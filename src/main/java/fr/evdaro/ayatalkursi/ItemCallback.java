/*
 * Turns the Shoutcast metadata fetched for a stream item into the text of the audio activity's
 * track-info dialog. It closes progress dialog 3 and clears the pending item. It then fills the
 * activity's info fields, marks the info as showing and clears the load task. Info dialog 2 opens
 * last, from the fields just set.
 */
package fr.evdaro.ayatalkursi;

final class ItemCallback implements ShoutcastMetadataListener {
    final Audio23819 audioActivity;
    final AudioItem item;

    ItemCallback(Audio23819 audio23819Activity, AudioItem audioItem) {
        audioActivity = audio23819Activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastMetadata(ShoutcastMetadata shoutcastMetadata) {
        audioActivity.removeDialog(3);
        Audio23819.clearPendingItem(audioActivity);
        // Null or the empty instance means there is no metadata, so only the item's title is shown
        // and no status lines. The empty check compares by reference.
        if (shoutcastMetadata == null || shoutcastMetadata == ShoutcastMetadata.empty()) {
            audioActivity.infoTitle = item.getTitle();
            audioActivity.infoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after two line breaks, which leaves
            // one blank line between them, e.g. "Title", blank, "Song".
            if (shoutcastMetadata.getSongTitle().length() > 0) {
                audioActivity.infoTitle = item.getTitle() + lineSeparator + lineSeparator + shoutcastMetadata.getSongTitle();
            } else {
                audioActivity.infoTitle = item.getTitle();
            }
            // Five lines: online or offline (any nonzero status is online), current and unique
            // listeners, peak, max and bitrate.
            audioActivity.infoShoutcast = (shoutcastMetadata.getStatus() != 0
                    ? audioActivity.getString(R.string.metadata_status_online)
                    : audioActivity.getString(R.string.metadata_status_offline))
                    + lineSeparator + audioActivity.getString(R.string.metadata_current_listeners,
                            shoutcastMetadata.getCurrentListeners(), shoutcastMetadata.getUniqueListeners())
                    + lineSeparator + audioActivity.getString(R.string.metadata_peak_listeners, shoutcastMetadata.getPeakListeners())
                    + lineSeparator + audioActivity.getString(R.string.metadata_max_listeners, shoutcastMetadata.getMaxListeners())
                    + lineSeparator + audioActivity.getString(R.string.metadata_bitrate, shoutcastMetadata.getBitrate());
        }
        // Stream items carry no tags. Artist, album and year are blanked so values from an item
        // shown earlier do not remain in the dialog.
        audioActivity.infoArtist = "";
        audioActivity.infoAlbum = "";
        audioActivity.infoYear = "";
        audioActivity.infoDescription = item.getDetails();
        Audio23819.resetTrackInfoScroll(audioActivity);
        audioActivity.showingTrackInfo = true;
        Audio23819.clearLoadTask(audioActivity);
        // The dialog is shown only after every info field is set and the load task is cleared, so
        // it is built from this item's data.
        audioActivity.showDialog(2);
    }
}
