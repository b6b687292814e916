package fr.evdaro.ayatalkursi;

import android.app.Activity;

/**
 * Lifecycle hooks the list screens call; this build has nothing to do in them.
 */
final class ActivityLifecycle {
    /**
     * Every hook is empty, so callers may invoke them in any order and with any activity, null
     * included.
     */
    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
