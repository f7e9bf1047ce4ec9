/*
 * Checks the foreground service that keeps the counter app running. It covers the ongoing
 * notification, a wake lock held until the service is destroyed, the sticky restart, and reopening
 * MainActivity when the task is swiped away. It also checks that location tracking stays off for
 * this role. The service is built from the intent that launching MainActivity records, so the
 * first test also proves that the activity starts it.
 */
package digital.cama.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test public void keepsTheAppAliveInForeground() {
        Application app = Kiosk.launch().get().getApplication();
        // Robolectric only records the service start made by the launch, so the recorded intent is
        // handed to buildService to actually create it.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class, started).create();
        KeepAliveService s = c.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("keepalive", n.getChannelId());
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the service runs.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("cama:counter", shadowOf(lock).getTag());

        assertEquals(Service.START_STICKY, s.onStartCommand(started, 0, 1));
        // Android passes a null intent when it restarts a sticky service, and the service must
        // still ask to stay sticky.
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 2)); // recreated by Android
        // This clears the activity recorded by the launch, so the next read returns the one that
        // onTaskRemoved starts.
        shadowOf(app).clearNextStartedActivities();
        s.onTaskRemoved(new Intent(app, MainActivity.class));
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        c.destroy();
        // The wake lock is released only when the service is destroyed.
        assertFalse(lock.isHeld());
    }

    @Test public void counterDoesNotTrack() {
        MainActivity a = Kiosk.launch().get();
        Application app = a.getApplication();
        LocalBridge bridge = Kiosk.bridge(a);
        // This drops the service start made by the launch, so any start read afterwards could only
        // come from trackStart or trackStop.
        shadowOf(app).clearStartedServices();
        // For the counter role, trackStart reports false and starts nothing.
        assertFalse(bridge.trackStart());
        bridge.trackStop();
        assertNull(shadowOf(app).getNextStartedService());

        // a TRACK_ON that reaches the service anyway starts no location updates
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class).create();
        // The tracking action is sent straight to the service, past the bridge's refusal.
        c.withIntent(new Intent(KeepAliveService.ACTION_TRACK_ON)).startCommand(0, 1);
        LocationManager lm = app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // tracking is a static flag on the service, read here directly.
        assertFalse(KeepAliveService.tracking);
    }
}
