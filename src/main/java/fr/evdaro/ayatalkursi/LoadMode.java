/*
 * Playlist loading modes. AUTOMATIC is the only one declared and is the default of a new Playlist.
 */
package fr.evdaro.ayatalkursi;

public enum LoadMode {
    AUTOMATIC
}
