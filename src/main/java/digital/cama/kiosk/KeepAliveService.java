/*
 * Keeps the process alive as a foreground service holding a partial CPU wakelock, and in the
 * courier role also feeds device locations to MainActivity.pushLocation. Callers use start for the
 * plain service and track to send TRACK_ON or TRACK_OFF intents, which onStartCommand routes to
 * startTracking or stopTracking. Both of those re-promote the service through foreground, so the
 * location service type is declared only while tracking. The static tracking flag is shared with
 * onTaskRemoved, which uses it to choose between stopping the service and reopening MainActivity.
 */
package digital.cama.kiosk;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Foreground service care ţine procesul viu în fundal, cu un wakelock CPU.
 *  Pentru curier poate porni şi urmărirea locaţiei (ACTION_TRACK_ON/OFF). */
public class KeepAliveService extends Service {
    static final String ACTION_TRACK_ON  = "digital.cama.kiosk.TRACK_ON";
    static final String ACTION_TRACK_OFF = "digital.cama.kiosk.TRACK_OFF";
    private static final int NOTIF_ID = 4100;
    static final String CHANNEL = "keepalive";
    /**
     * Volatile because the tracking methods write it and onTaskRemoved reads it; it becomes true
     * only after the update requests ran without an exception.
     */
    static volatile boolean tracking = false;

    private PowerManager.WakeLock cpu;
    private LocationManager lm;
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) { MainActivity.pushLocation(loc); }
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
        @Override public void onStatusChanged(String p, int s, Bundle b) {}
    };

    static boolean isCourier() {
        return "courier".equals(BuildConfig.ROLE);
    }

    /**
     * On API 26+ both on and off go through startForegroundService, which relies on onCreate
     * having already called startForeground before the command arrives.
     */
    static void track(Context ctx, boolean on) {
        try {
            Intent i = new Intent(ctx, KeepAliveService.class)
                    .setAction(on ? ACTION_TRACK_ON : ACTION_TRACK_OFF);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    /** Porneşte serviciul (o singură instanţă). */
    static void start(Context ctx) {
        try {
            Intent i = new Intent(ctx, KeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        // The channels are created first because on API 26+ the notification is posted to the
        // CHANNEL channel.
        OrderAlert.createChannels(this);
        // If promotion to foreground fails, the service stops itself and never takes the wakelock.
        if (!foreground(false)) { stopSelf(); return; }
        // Wakelock CPU
        try {
            cpu = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cama:" + BuildConfig.ROLE);
            // The lock is not reference counted, so the single release in onDestroy frees it.
            cpu.setReferenceCounted(false);
            cpu.acquire();
        } catch (Exception ignored) {}
    }

    /** (Re)pornește foreground-ul; tracking=true adaugă LOCATION în tipurile de serviciu. */
    private boolean foreground(boolean tracking) {
        // The parameter shadows the static tracking field and picks both the notification text and
        // the service type; the method returns false if startForeground throws.
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        String body;
        if (isCourier()) body = tracking ? "Livrare \u00een curs \u00b7 clientul vede unde e\u0219ti"
                                         : "Prime\u0219ti livr\u0103rile \u0219i c\u00e2nd telefonul e \u00een buzunar";
        else body = "Prime\u0219te comenzile \u0219i c\u00e2nd tableta e \u00een alt\u0103 aplica\u021bie";
        Notification n = b.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        try {
            // API 34+ always declares special use and adds location when tracking; API 29 to 33
            // declare location only when tracking; older versions pass no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                        | (tracking ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0));
            } else if (tracking && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
            return true;
        } catch (Exception e) { return false; }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when START_STICKY recreates the service, so neither action runs and
        // the service just stays in foreground.
        String a = intent == null ? null : intent.getAction();
        if (ACTION_TRACK_ON.equals(a)) startTracking();
        else if (ACTION_TRACK_OFF.equals(a)) stopTracking();
        return START_STICKY; // recreează serviciul dacă Android îl omoară
    }

    private void startTracking() {
        if (!isCourier()) return; // contorul/kiosk-ul nu face tracking GPS
        // Tracking goes ahead if either fine or coarse location is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // The location type must be on the foreground service before updates are requested; if
        // promotion fails, tracking stays off.
        if (!foreground(true)) return;
        try {
            if (lm == null) lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Removing first keeps a repeated TRACK_ON from registering the listener twice.
            lm.removeUpdates(listener);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener, Looper.getMainLooper());
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 25, listener, Looper.getMainLooper());
            // This is set even when neither provider is enabled, so the flag can be true while no
            // updates arrive.
            tracking = true;
        } catch (Exception ignored) {}
    }

    private void stopTracking() {
        tracking = false;
        try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
        // This also runs when tracking never started, and then it only refreshes the notification
        // text.
        foreground(false); // re-promovează fără tipul LOCATION
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Curier fără livrare în curs: oprește serviciul. Altfel redeschide aplicația.
        if (isCourier() && !tracking) {
            stopSelf();
            super.onTaskRemoved(rootIntent);
            return;
        }
        try {
            Intent ri = new Intent(this, MainActivity.class);
            ri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(ri);
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
        try { if (cpu != null && cpu.isHeld()) cpu.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
