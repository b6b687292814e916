package fr.evdaro.ayatalkursi;

/**
 * State of the audio player; the name travels in the STATE broadcast extra.
 */
public enum PlayerState {
    /**
     * The names travel in broadcasts, so renaming one breaks receivers that compare them.
     */
    Preparing,
    Playing,
    Paused,
    Stopped
}
