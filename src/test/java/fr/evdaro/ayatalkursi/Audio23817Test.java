package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio23817Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio23817> controller;
    private Audio23817 activity;

    @Before
    public void setUp() {
        // The host's part: every source plays for a minute after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio23817.class).setup();
        activity = controller.get();
        run();
    }

    /** Hands the playback service the intents the screen started, as Android would, and lets it play a moment. */
    private void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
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

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        shadowOf(activity.getListView()).performItemClick(1);
        run();
        assertSame(service, activity.audioService);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Second tone", text(R.id.track_title));
    }

    @Test
    public void controlsAndSeekBarActOnTheService() {
        shadowOf(activity.getListView()).performItemClick(0);
        run();
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Second tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First tone", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, icon(R.id.indicator_repeat));
    }

    @Test
    public void contextMenuSetsARingtoneSharesAndShowsTrackInfo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(1, 0);
        assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(1, started.get(0).getIntExtra("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_TYPE", 0));
        contextItem(4, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second tone", share.getStringExtra(Intent.EXTRA_TEXT));
        // The tags are read at once rather than on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        contextItem(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("First tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short low tone.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aboutItemOpensTheAboutDialog() {
        shadowOf(activity).clickMenuItem(R.id.about);
        run();
        assertEquals("About Ayat al-Kursi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
