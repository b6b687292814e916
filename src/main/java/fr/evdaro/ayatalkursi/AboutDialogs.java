package fr.evdaro.ayatalkursi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Factory for the about dialog.
 */
final class AboutDialogs {

    /**
     * Build the configured about dialog.
     *
     * @param context The current context
     * @return A new AlertDialog instance
     */
    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The layout is inflated through the AboutDialog style wrapper, and the builder below uses
        // the same wrapper, so both the content and the dialog frame take that style.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(themedContext, R.layout.about_dialog, null);

        TextView appVersionTextView = (TextView) view.findViewById(R.id.app_version);
        if (appVersionTextView != null) {
            // The version is formatted into the resource and then parsed as HTML, so any markup in
            // the resource string is rendered rather than shown literally.
            appVersionTextView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
        }

        TextView developerTextView = (TextView) view.findViewById(R.id.app_developer);
        if (developerTextView != null) {
            developerTextView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            // The developer row is made visible here, whatever visibility the layout gives it.
            developerTextView.setVisibility(View.VISIBLE);
        }

        TextView buildVersionTextView = (TextView) view.findViewById(R.id.build_version);
        if (buildVersionTextView != null) {
            buildVersionTextView.setText(context.getString(R.string.about_dialog_build_version, "4.4.1/324"));
        }

        TextView copyrightTextView = (TextView) view.findViewById(R.id.copyright);
        if (copyrightTextView != null) {
            copyrightTextView.setText(context.getString(R.string.about_dialog_copyright, "2015"));
        }

        View separator = view.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        View andromoContainer = view.findViewById(R.id.about_andromo);
        if (andromoContainer != null) {
            // Setting GONE rather than INVISIBLE means the hidden rows take no space in the
            // dialog.
            andromoContainer.setVisibility(View.GONE);
        }

        View andromoLogo = view.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View adView = view.findViewById(R.id.andromo_banner);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }

        TextView customTextView = (TextView) view.findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }

        Analytics.isEnabled();
        View analyticsNotice = view.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // A null listener on the OK button leaves dismissal to the dialog's default behaviour.
        return new AlertDialog.Builder(themedContext)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Returns the installed versionName for this package, or keeps the initial empty string when
     * the package manager throws NameNotFoundException for the package name.
     */
    private static String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
        }
        return versionName;
    }
}
