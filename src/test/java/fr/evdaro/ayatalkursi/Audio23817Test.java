package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Audio23817Test extends ScreenTest<Audio23817> {
    public Audio23817Test() {
        super(Audio23817.class);
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        tapRow(1);
        assertSame(service, activity.audioService);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Second tone", text(R.id.track_title));
    }

    @Test
    public void controlsAndSeekBarActOnTheService() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Second tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First tone", text(R.id.track_title));
        seek(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        menuItem(R.id.stop);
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
        menuItem(R.id.about);
        assertEquals("About Audio tracks", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
