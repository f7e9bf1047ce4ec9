/*
 * Relaunches MainActivity in a new task after the device finishes booting (normal or quick boot)
 * or after the app package is replaced, except in the courier role.
 */
package digital.cama.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reporneşte automat aplicaţia după repornirea tabletei sau după o actualizare.
 *  Curierul NU se auto-pornește. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        // A null intent or a null action gives a string that matches none of the accepted actions,
        // so the method returns.
        String a = i == null ? "" : String.valueOf(i.getAction());
        if (!Intent.ACTION_BOOT_COMPLETED.equals(a)
                && !a.endsWith("QUICKBOOT_POWERON")
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) return;
        if ("courier".equals(BuildConfig.ROLE)) return; // curierul nu pornește la boot
        try {
            Intent m = new Intent(ctx, MainActivity.class);
            m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            ctx.startActivity(m);
        } catch (Exception ignored) {}
    }
}
