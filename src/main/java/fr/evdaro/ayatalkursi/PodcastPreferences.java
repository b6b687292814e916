package fr.evdaro.ayatalkursi;

import android.content.Context;

final class PodcastPreferences {
    /**
     * This build offers no choice of player, so the type is always STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        // The context is not read, so no preference is consulted.
        return PlayerType.STREAM;
    }
}
