package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the screen tests share: the screen started with the real playback service bound to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<A extends ListActivity> {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The intents the screen started for services other than the playback service. */
    protected final List<Intent> started = new ArrayList<>();
    private final Class<A> screen;
    protected AudioService service;
    protected ActivityController<A> controller;
    protected A activity;

    protected ScreenTest(Class<A> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // The host's part: every source plays for a minute after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen binds to this one service instance, and run() hands it the start intents too,
        // so both paths reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        start();
    }

    protected void start() {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        run();
    }

    /** Hands the playback service the intents the screen started, as Android would, and lets it play a moment. */
    @Test
    public void rotatingWhileTrackInfoIsFetchedAndThePlaylistStillLoadsShowsTheInfo() {
        // Tasks are dropped, so the track info fetch started next never finishes before the screen
        // goes away.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Asks for track info on row 1; its task stays pending.
        contextItem(6, 1);
        Bundle state = new Bundle();
        // State is saved before destroy, as on a rotation.
        controller.saveInstanceState(state).pause().stop().destroy();
        // Android saves the open progress dialog with the screen; Robolectric keeps no managed dialogs.
        Bundle dialogs = new Bundle();
        // These keys follow Android's saved-dialog format, so the restored screen recreates dialog
        // 3.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // The screen comes back while its playlist manager is still loading, so it has no list yet.
        app.getSharedPreferences("fr.evdaro.ayatalkursi." + screen.getSimpleName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // Tasks run inline again, so the restored screen's fetch completes during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(screen).setup(state);
        activity = controller.get();
        run();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Second tone", title.getText().toString());
    }

    protected void run() {
        // Drains every started service: AudioService intents go to the bound instance, all others
        // are kept in started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
        }
        // 200 ms covers the 100 ms of preparing set in setUp, so playback has begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected void tapRow(int position) {
        shadowOf(activity.getListView()).performItemClick(position);
        run();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    protected void menuItem(int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    protected void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run();
    }

    /** Drags the seek bar to ms as the user would. */
    protected void seek(int ms) {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        // Runs whatever the listener posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int icon(int id) {
        // Gives the drawable's resource id, to compare with R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
