package fr.evdaro.ayatalkursi;

/**
 * Progress of a playlist file load or save, or of a playlist build.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
