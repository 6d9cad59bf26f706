/*
 * Tests the PlayDemo service, which plays an audio fragment named by a path extra. Before each
 * test, ShadowMediaPlayer learns the fragment's media info: 60,000 ms long, ready after a 100 ms
 * preparation delay. play builds the service, queues the answer to its audio-focus request and
 * then starts it. Tests advance the looper, fire completion or focus loss, and destroy the
 * controller to check the foreground notification, the player state and the abandoned focus.
 */
package com.draritro.ardiscatalog;

import static com.draritro.ardiscatalog.Catalogs.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayDemoTest {

    private static final String FRAG = "http://www.catalog.example/frag/childhood.mp3";

    @Before
    public void knowTheFragment() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FRAG), new ShadowMediaPlayer.MediaInfo(60_000, 100));
    }

    private static ServiceController<PlayDemo> play() {
        return play(FRAG, AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private static ServiceController<PlayDemo> play(String path, int focus) {
        ServiceController<PlayDemo> controller = Robolectric.buildService(PlayDemo.class,
                new Intent(context(), PlayDemo.class).putExtra("path", path)).create();
        // The focus answer is queued after create() but before startCommand(), so it is in place
        // when the command runs.
        shadowOf(controller.get().am).setNextFocusRequestResponse(focus);
        return controller.startCommand(0, 1);
    }

    private static String title(PlayDemo service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void buffersThenPlaysInTheForegroundAndStopsWhenDone() {
        PlayDemo service = play().get();
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadowOf(service.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        // Before preparation ends, the foreground notification reads Buffering, and its content
        // intent opens titleactivity.
        assertEquals("Buffering", title(service));
        Intent opens = shadowOf(shadow.getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(titleactivity.class.getName(), opens.getComponent().getClassName());

        // 200 ms passes the 100 ms preparation delay, so the player reaches STARTED and the title
        // switches to Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mp).getState());
        assertEquals("Playing", title(service));
        assertFalse(shadow.isStoppedBySelf());

        // The end of playback must make the service stop itself.
        shadowOf(service.mp).invokeCompletionListener();
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void stopsOnLossOfFocusAndReleasesWhenDestroyed() {
        ServiceController<PlayDemo> controller = play();
        PlayDemo service = controller.get();
        AudioManager am = service.getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(am).getLastAudioFocusRequest().listener;

        // Passing AUDIOFOCUS_LOSS to the listener the service registered must stop the service.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The player is captured before destroy so its END state, reached after release, can be
        // checked afterwards. The same listener must have been abandoned and the foreground state
        // ended.
        MediaPlayer player = service.mp;
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertSame(listener, shadowOf(am).getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stopsWithoutCrashingWhenFocusIsRefusedOrThePathFails() {
        // A refused focus request stops the service. It is destroyed at once, before the next
        // case.
        ServiceController<PlayDemo> refused = play(FRAG, AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        refused.destroy();

        String missing = "http://www.catalog.example/frag/missing.mp3";
        // addException makes setting this data source throw IOException. The service must still
        // stop itself, and it must end its foreground state when destroyed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        ServiceController<PlayDemo> failed = play(missing, AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertTrue(shadowOf(failed.get()).isStoppedBySelf());
        failed.destroy();
        assertTrue(shadowOf(failed.get()).isForegroundStopped());
    }
}
