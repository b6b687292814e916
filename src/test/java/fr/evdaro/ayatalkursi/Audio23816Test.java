package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio23816Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio23816 activity;

    @Before
    public void setUp() {
        // The host's part: every source plays for a minute after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audio23816.class).setup().get();
        run();
    }

    /** Hands the playback service the intents the screen started, as Android would, and lets it play a moment. */
    private void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingARowPlaysThatTrackAndPauseAndStopActOnIt() {
        shadowOf(activity.getListView()).performItemClick(1);
        run();
        assertSame(service, activity.audioService);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Second tone", text(R.id.track_title));
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void theRepeatIndicatorCycles() {
        assertEquals(R.drawable.ic_indicator_repeat_off, repeatIcon());
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_one, repeatIcon());
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_all, repeatIcon());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_off, repeatIcon());
    }

    @Test
    public void theTrackInfoItemOpensTheDialog() {
        // The tags are read at once rather than on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Second tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
