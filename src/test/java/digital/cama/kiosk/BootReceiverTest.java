/*
 * Checks that the app's boot receiver opens MainActivity after a device boot, after either fast
 * power-on action, or after the app is updated, and that it does nothing for any other broadcast.
 * Each broadcast goes out through the application. The main looper is then drained so the receiver
 * runs, and the next started activity is read back.
 */
package digital.cama.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test public void bootAndUpdateReopenTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action));
            // Broadcasts are delivered on the main looper, so no activity would be started yet
            // without this idle.
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(action, MainActivity.class.getName(), open.getComponent().getClassName());
            // A receiver starts the activity from outside any task, so the launch has to carry
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test public void otherActionsDoNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // These call onReceive directly, with an unrelated action, an intent with no action and a
        // null intent; none of them may throw or start anything.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        new BootReceiver().onReceive(app, new Intent());
        new BootReceiver().onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
