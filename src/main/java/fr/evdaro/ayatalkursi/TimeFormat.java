package fr.evdaro.ayatalkursi;

final class TimeFormat {
    /**
     * Milliseconds as minutes and seconds, e.g. 65000 as "1:05".
     */
    static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }
}
