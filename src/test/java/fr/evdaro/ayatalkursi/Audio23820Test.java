package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class Audio23820Test extends ScreenTest<Audio23820> {
    public Audio23820Test() {
        super(Audio23820.class);
    }

    @Test
    public void aRowPlaysTheSeekBarSeeksAndStopResetsTheTime() {
        tapRow(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Second tone", text(R.id.track_title));
        seek(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        menuItem(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aboutItemOpensTheAboutDialog() {
        menuItem(R.id.about);
        assertEquals("About Audio tracks", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
