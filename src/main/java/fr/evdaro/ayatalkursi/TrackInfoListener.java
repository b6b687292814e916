package fr.evdaro.ayatalkursi;

interface TrackInfoListener {
    /**
     * info is null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
