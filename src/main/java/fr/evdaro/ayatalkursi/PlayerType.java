/*
 * Player kinds. STREAM is the only one declared.
 */
package fr.evdaro.ayatalkursi;

public enum PlayerType {
    STREAM
}
