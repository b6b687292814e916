package fr.evdaro.ayatalkursi;

/**
 * Order of a playlist; the name is stored in the preferences, so it must not change.
 */
public enum PlaylistMode {
    /**
     * PlaylistFileStore also saves the name and reads it back with valueOf.
     */
    SEQUENTIAL,
    SHUFFLE
}
