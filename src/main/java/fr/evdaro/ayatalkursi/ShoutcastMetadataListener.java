package fr.evdaro.ayatalkursi;

interface ShoutcastMetadataListener {
    /**
     * metadata is ShoutcastMetadata.empty() when the server's status could not be read.
     */
    void onShoutcastMetadata(ShoutcastMetadata metadata);
}
