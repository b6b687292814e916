package fr.evdaro.ayatalkursi;

/**
 * This build collects no analytics.
 */
final class Analytics {
    /**
     * Always false, so any work guarded by this check never runs.
     */
    static boolean isEnabled() {
        return false;
    }
}
