package fr.evdaro.ayatalkursi;

/**
 * Repeat setting of a playlist; the name is stored in the preferences, so it must not change.
 */
public enum RepeatMode {
    /**
     * PlaylistFileStore also stores this name; OFF is the default of a new Playlist.
     */
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
