package fr.evdaro.ayatalkursi;

/**
 * Last step of a playlist manager; the name is stored in its preferences and sent in the STATUS
 * extra.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a start, a result and an error value.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
