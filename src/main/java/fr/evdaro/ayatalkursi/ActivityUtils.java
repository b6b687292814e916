package fr.evdaro.ayatalkursi;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme, action bar and options menu handling shared by the list screens. The app has one theme,
 * index 0, set in the manifest.
 */
final class ActivityUtils {
    /**
     * Always 0, the one theme index, which getAppName maps to the app name.
     */
    static int getThemeId(Context context) {
        return 0;
    }

    /**
     * The title of the theme, "" for an index that names none.
     */
    static String getAppName(Context context, int themeId) {
        return themeId == 0 ? context.getString(R.string.app_name) : "";
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, boolean showTitle) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * Nothing to apply on create: the one theme is the manifest's.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
    }

    /**
     * Nothing to select again on start: the one theme is the manifest's.
     */
    static void updateActionBar(ActionBar actionBar, int themeId) {
    }

    /**
     * The about item opens dialog 0, the about dialog; any other item is left to the caller.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // Dialog 0 must be built in the activity's onCreateDialog; showDialog creates it there
            // the first time and reuses it after that.
            activity.showDialog(0);
            return true;
        }
        // Returning false lets the caller pass the item on, for example to its superclass.
        return false;
    }

    /**
     * One-time setup at the end of a list screen's onCreate; this build needs none.
     */
    static void init(Activity activity) {
    }
}
