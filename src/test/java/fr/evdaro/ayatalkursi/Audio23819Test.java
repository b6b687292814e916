package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class Audio23819Test extends ScreenTest<Audio23819> {
    public Audio23819Test() {
        super(Audio23819.class);
    }

    @Test
    public void tappingARowPlaysThatTrackAndNextMovesOn() {
        tapRow(0);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("First tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Second tone", text(R.id.track_title));
    }

    @Test
    public void shuffleTogglesAndIsKeptAcrossARestart() {
        click(R.id.indicator_shuffle_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle_box);
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
    }

    @Test
    public void shareItemSendsThePlayingTrack() {
        tapRow(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
