package fr.evdaro.ayatalkursi;

/**
 * Why a playlist moves to its next track: a user request or the end of the current track.
 */
public enum AdvanceMode {
    MANUAL,
    /**
     * The declaration order fixes ordinal(): MANUAL is 0 and COMPLETED is 1.
     */
    COMPLETED
}
