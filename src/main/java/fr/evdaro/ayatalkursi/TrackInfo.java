package fr.evdaro.ayatalkursi;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; each is null when the file has none.
 */
final class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    String getArtist() {
        return this.artist;
    }

    String getAlbum() {
        return this.album;
    }

    String getYear() {
        return this.year;
    }
}
