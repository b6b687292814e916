package fr.evdaro.ayatalkursi;

import android.app.Activity;

/**
 * One-time setup at the end of a list screen's onCreate; this build needs none.
 */
final class ActivityUtils2 {
    static void init(Activity activity) {
    }
}
