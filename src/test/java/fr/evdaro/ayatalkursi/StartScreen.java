/*
 * Starts a launcher screen under Robolectric with its real services, prints the visible texts and
 * saves a PNG of the window. The activity is chosen by the screen property's name suffix, or is
 * the first launcher entry. The playback service is bound first, and then every service the screen
 * starts is run until none remain, with one second of looper time after each. Finally the decor
 * view is laid out at display size, its texts are printed depth first and it is drawn into a
 * bitmap. Services are created once per class name and reused through the map.
 */
package fr.evdaro.ayatalkursi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: starts a list screen as Android's launcher would, with the real services, prints
 * the texts on screen and writes target/&lt;screen&gt;.png. The screen is -Dscreen=&lt;name&gt;,
 * by default the manifest's first launcher entry:
 * mvn -q -B test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -Dscreen=Audio23817
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a service started several times, including the bound playback
     * service, stays one instance.
     */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // The host's part: the audio device plays every source as a three-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        String screen = System.getProperty("screen", "");
        String name = null;
        for (ResolveInfo entry : entries) {
            // An empty property picks the first entry. Otherwise it picks the first whose class
            // name ends with "." plus the screen, so Audio23817 matches
            // fr.evdaro.ayatalkursi.Audio23817 but not a name ending in XAudio23817.
            if (name == null && (screen.isEmpty() || entry.activityInfo.name.endsWith("." + screen))) {
                name = entry.activityInfo.name;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("No launcher entry " + screen);
        }
        // Binding hands the activity the real playback service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class.getName()).onBind(null));
        // The launcher intent, with the chosen class name set, is passed so the activity starts
        // with its launch intent.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher.setClassName(app, name)).setup().get();
        // A start command may start further services. The loop drains those too, and runs the
        // looper for 1 s after each so that playback can begin.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service(started.getComponent().getClassName()).onStartCommand(started, 0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // idle runs what is already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // The decor is measured and laid out at the display size so that drawing has non-empty
        // bounds.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        System.out.println(activity.getClass().getSimpleName() + ":");
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + file);
    }

    private Service service(String className) throws Exception {
        if (!services.containsKey(className)) {
            services.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get());
        }
        return services.get(className);
    }

    private static void printTexts(View view) {
        // Views that are not VISIBLE are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
