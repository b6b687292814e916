package fr.evdaro.ayatalkursi;

import android.content.Context;

/**
 * Action-bar settings for each kind of screen.
 */
final class ThemeHelper {
    /**
     * Whether a screen of this kind shows its title in the action bar: every kind does.
     */
    boolean getSetting(Context context, String kind) {
        return true;
    }
}
