/*
 * Drives the playback service through its start-command entry under Robolectric and checks the
 * state broadcasts it sends. The shadow media player needs 100 ms to prepare each source and then
 * plays it for 1 s. setUp binds the service to get its instance and gives it a playlist built from
 * the bundled asset arrays. Each test then calls send, which clears earlier broadcasts, starts one
 * command, advances the main looper clock and collects the states broadcast in that time.
 */
package fr.evdaro.ayatalkursi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: the shadow player plays any source for 1 s after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        Intent start = new Intent("fr.evdaro.ayatalkursi.audio.action.START", null, app, AudioService.class);
        // onBind returns a ServiceBinder whose getService yields the instance that later receives
        // onStartCommand, so the test drives the same object a bound screen would.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get().onBind(start)).getService();
        service.setPlaylist(build("Audio23817/playlist_233669_62321_23817"));
    }

    private Playlist build(String folder) {
        return new PlaylistBuilder(app).setFolder(folder).setResources(app, R.array.Audio23817_track_files,
                R.array.Audio23817_track_titles, R.array.Audio23817_track_descriptions, R.array.Audio23817_track_types).build();
    }

    /** Sends the action as the screens do, lets the player run for ms and returns the states sent meanwhile. */
    private List<String> send(String action, int index, long ms) {
        // Clearing first means the returned list holds only the broadcasts caused by this action.
        shadowOf(app).clearBroadcastIntents();
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Play passes a row index, and the other controls in these tests pass -1.
        intent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // idleFor advances the looper clock. A 200 ms wait covers the 100 ms prepare, so the
        // player reaches Playing, while 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<String> states = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED".equals(sent.getAction())) {
                states.add(sent.getStringExtra("fr.evdaro.ayatalkursi.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsABundledTrack() {
        assertEquals(List.of("Preparing", "Playing"), send(service.getPlayAction(), 0, 200));
        assertEquals("First tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Intent text = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(i.getAction())).findFirst().get();
        assertEquals("First tone", text.getStringExtra("fr.evdaro.ayatalkursi.extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void controlsPauseResumeMoveAndStop() {
        send(service.getPlayAction(), 0, 200);
        assertEquals(List.of("Paused"), send(service.getPauseAction(), -1, 0));
        assertEquals(List.of("Playing"), send(service.getPlayAction(), -1, 0));
        send(service.getNextAction(), -1, 200);
        assertEquals("Second tone", service.getNowPlayingText());
        send(service.getPreviousAction(), -1, 200);
        assertEquals("First tone", service.getNowPlayingText());
        assertEquals(List.of("Stopped"), send(service.getStopAction(), -1, 0));
        assertEquals(-1, service.getPosition());
    }

    /** Each track takes 100 ms to prepare and 1000 ms to play. */
    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(RepeatMode.OFF);
        // Each track takes 100 ms to prepare plus 1000 ms to play, so 1100 ms. Two tracks take
        // 2200 ms, and 2300 ms sees both start and the stop after the last one with repeat OFF.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"), send(service.getPlayAction(), 0, 2300));
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // Starting at index 1 with ONE_TRACK, 1300 ms covers one full play (1100 ms) and the
        // restart of the same track, so Preparing and Playing each appear twice.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), send(service.getPlayAction(), 1, 1300));
        assertEquals("Second tone", service.getNowPlayingText());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completing the last track wraps to the first.
        send(service.getPlayAction(), 1, 1300);
        assertEquals("First tone", service.getNowPlayingText());
    }

    @Test
    public void aMissingAssetEndsInError() {
        service.setPlaylist(build("Audio23817/missing"));
        // The missing folder still ends in Stopped, and the error broadcast is the last one sent.
        assertEquals(List.of("Stopped"), send(service.getPlayAction(), 0, 200));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("fr.evdaro.ayatalkursi.broadcast.ERROR", sent.get(sent.size() - 1).getAction());
        assertEquals("Unable to play First tone.", sent.get(sent.size() - 1).getStringExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE"));
    }
}
