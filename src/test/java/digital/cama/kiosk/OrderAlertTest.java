/*
 * Checks the new-order alarm that the page raises while the app is stopped and the screen is off.
 * The alarm should post a notification on the orders channel with a full-screen intent, bring
 * MainActivity to the front and hold a wake lock. A bell rings every 10 s, but only while media
 * volume is above zero, until alertStop clears it all. Every media player created is collected
 * through a listener, so each ring can be counted and its state checked.
 */
package digital.cama.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class OrderAlertTest {

    @Test public void alarmRingsUntilStopped() {
        ActivityController<MainActivity> c = Kiosk.launch();
        MainActivity a = c.get();
        LocalBridge bridge = Kiosk.bridge(a);
        // Pausing and stopping the activity puts the app in the background before the alert
        // arrives.
        c.pause().stop();
        shadowOf(a.getApplication()).clearNextStartedActivities();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // From here on, every MediaPlayer the app creates is recorded, one per ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PowerManager pm = a.getSystemService(PowerManager.class);
        // The screen is reported off, so the alert has to wake the device.
        shadowOf(pm).setIsInteractive(false);
        ShadowLooper looper = shadowOf(a.getMainLooper());

        // the page raises the alarm while the app is in the background and the screen is off

        bridge.alert("", "Masa 4");
        looper.idle();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("orders", n.getChannelId());
        assertEquals("Comandă nouă", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Masa 4", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.fullScreenIntent);
        Intent front = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Media volume starts at 0, so no player is created at all.
        assertTrue(players.isEmpty()); // media volume 0: muted

        // the user turns the volume up: the bell rings on the next round, and every 10 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The next 10-second round sees volume 5 and creates and starts a player.
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Each round creates a new player rather than reusing the previous one.
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        bridge.alertStop();
        looper.idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // alertStop cancels the notification and releases the playing player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        // Thirty more seconds (three rounds) create no new player, so the repeating has stopped.
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals(2, players.size());
    }
}
