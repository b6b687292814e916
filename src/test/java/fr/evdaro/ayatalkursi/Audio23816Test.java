package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Audio23816Test extends ScreenTest<Audio23816> {
    public Audio23816Test() {
        super(Audio23816.class);
    }

    @Test
    public void tappingARowPlaysThatTrackAndPauseAndStopActOnIt() {
        tapRow(1);
        assertSame(service, activity.audioService);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Second tone", text(R.id.track_title));
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        menuItem(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void theRepeatIndicatorCycles() {
        assertEquals(R.drawable.ic_indicator_repeat_off, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_off, icon(R.id.indicator_repeat));
    }

    @Test
    public void theTrackInfoItemOpensTheDialog() {
        // The tags are read at once rather than on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        contextItem(6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Second tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
