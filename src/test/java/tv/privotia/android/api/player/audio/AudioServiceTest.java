/*
 * Drives AudioService the way the slot page does. Slot 105 is synced, SlotActivity opens it from a
 * deep-link intent, and a clip click sends a stop intent followed by a play intent, which the
 * tests hand by hand to a Robolectric-built service. The helpers build on each other:
 * clickTheFirstAudioClip sets up binding and the click, startAudio also delivers the play intent
 * and waits for playback, and play also checks the foreground notification, then either the sleep
 * timer or the stop intent with the saved position. Readiness is polled as playback state 3
 * through TestBackend.waitFor.
 */
package tv.privotia.android.api.player.audio;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.util.SleepTimer;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {


    @Test
    public void audioClipPlaysWithStopNotificationAndKeepsItsPosition() throws Exception {
        play(false);
    }

    @Test
    public void sleepTimerStopsTheAudio() throws Exception {
        play(true);
    }

    @Test
    public void aCallPausesTheAudioAndItPlaysOnAfterwards() throws Exception {
        ServiceController<AudioService> controller = startAudio();
        AudioService service = controller.get();
        try {
            // A transient focus loss keeps the player but clears playWhenReady, and regaining
            // focus sets it again.
            service.mAfChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            assertTrue(AudioService.hasPlayer());
            assertFalse(service.player.getPlayWhenReady());
            service.mAfChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertTrue(service.player.getPlayWhenReady());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void theFirstPlayerHoldsAWakeLock() throws Exception {
        ServiceController<AudioService> controller = startAudio();
        try {
            // The wake lock most recently created through the shadow power manager is still held
            // while the first player runs.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            controller.destroy();
        }
    }

    /** Books the audio slot 105 and plays its first clip as the slot page does. */
    private ServiceController<AudioService> startAudio() throws Exception {
        ServiceController<AudioService> controller = clickTheFirstAudioClip();
        final AudioService service = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the stop sent first
        // The next started service is the play intent. It is delivered with start id 1 to the
        // service built here, not to one Android would create.
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        TestBackend.waitFor(20, () -> service.player != null && service.player.getPlaybackState() == 3);
        return controller;
    }

    /**
     * Books the audio slot 105, binds a created service and clicks the slot's first clip; the
     * stop and play intents this sends are left for the caller.
     */
    private ServiceController<AudioService> clickTheFirstAudioClip() throws Exception {
        TestBackend.sync("105");
        Clip clip = Cache.getSlot("105").getClips().get(0);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // Binding to AudioService returns this service's own binder, so the activity talks to the
        // instance the test controls.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), controller.get().onBind(null));
        SlotActivity slot = Robolectric.buildActivity(SlotActivity.class,
                DeepLinkManager.buildOpenSlotIntent(RuntimeEnvironment.getApplication(), "105")).setup().get();
        slot.onClipClicked(clip.getClipId());
        return controller;
    }

    private void play(boolean sleepTimer) throws Exception {
        ServiceController<AudioService> controller = clickTheFirstAudioClip();
        final AudioService service = controller.get();
        Clip clip = Cache.getSlot("105").getClips().get(0);
        assertEquals(AudioService.STOP_AUDIO, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        // Registers a 900000 ms duration for the play uri, so the shadow metadata retriever can
        // report the clip's length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(play.getData().toString(), new HashMap<String, String>()),
                METADATA_KEY_DURATION, "900000");

        controller.withIntent(play).startCommand(0, 1);
        TestBackend.waitFor(20, () -> service.player != null && service.player.getPlaybackState() == 3
                && shadowOf(service).getLastForegroundNotification() != null);
        assertTrue(Backend.requests().toString().contains("/media/clips/1051.mp3"));
        // The first action of the foreground notification carries the stop intent, which is reused
        // below.
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        Intent stopIntent = shadowOf(stop.actionIntent).getSavedIntent();
        assertEquals(AudioService.STOP_AUDIO, stopIntent.getAction());

        // 20 s of main-looper time moves playback to about 20000 ms, the position checked after
        // stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        if (sleepTimer) {
            // Sets a sleep timer of 0 and starts it, then steps the looper one second at a time,
            // up to 20 times, until the player is gone.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("sleep_timer", 0).commit();
            SleepTimer.getInstance().setTimer();
            for (int i = 0; i < 20 && AudioService.hasPlayer(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertFalse(AudioService.hasPlayer());
            assertFalse(SleepTimer.getInstance().isActive());
            return;
        }
        // The notification's stop intent, with start id 2, releases the player, leaves the
        // foreground and stores the clip position, within 600 ms of 20000.
        controller.withIntent(stopIntent).startCommand(0, 2);
        assertFalse(AudioService.hasPlayer());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(20000, clip.getLastPos(), 600);
        // The same play intent, with start id 3, starts again from the stored position instead of
        // from 0.
        controller.withIntent(play).startCommand(0, 3);
        TestBackend.waitFor(20, () -> service.player != null && service.player.getPlaybackState() == 3);
        assertEquals("plays on from its bookmark", 20000, service.player.getCurrentPosition(), 600);
    }
}
