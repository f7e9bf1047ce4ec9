/*
 * Runs the new-order alarm. start shows an ongoing full-screen-intent notification, brings
 * MainActivity forward if it is not visible, and loops the chime and screen wake every 10 s until
 * stop. One instance per process holds the application context, the player state and the active
 * flag. start and stop only post work to a main-looper handler, so they can be called from any
 * thread while all state changes happen on one thread. createChannels also registers the
 * keep-alive channel used by KeepAliveService.
 */
package digital.cama.kiosk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Alarma de comandă nouă: sunet + pornirea activității + notificare
 * full-screen (chiar şi cu ecranul blocat).
 */
final class OrderAlert {

    static final String CHANNEL = "orders";
    private static final long REPEAT_MS = 10_000;
    /**
     * One fixed id, so each start replaces the previous alarm notification and stop cancels it.
     */
    private static final int  NOTIF_ID  = 0x1005;

    private static OrderAlert instance;

    static synchronized OrderAlert get(Context c) {
        // Keeps the application context, so the singleton never holds an activity.
        if (instance == null) instance = new OrderAlert(c.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;
    private MediaPlayer player;
    /**
     * Read by ring on every pass; stop clears it so an already queued pass exits.
     */
    private boolean active = false;

    private OrderAlert(Context c) { this.ctx = c; }

    static void createChannels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // High importance allows heads-up and full-screen display. The channel sound is null
        // because the app plays the chime itself, so it is not heard twice.
        NotificationChannel ch = new NotificationChannel(
            CHANNEL, "Comenzi noi", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Comandă nouă pe tejghea");
        ch.setSound(null, null); // sunetul îl redă aplicația
        ch.enableVibration(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);

        NotificationChannel keepalive = new NotificationChannel(
            KeepAliveService.CHANNEL, "Primește comenzi",
            NotificationManager.IMPORTANCE_LOW);
        keepalive.setDescription("Aplicația ascultă comenzile și când e în fundal");
        keepalive.setSound(null, null);
        nm.createNotificationChannel(keepalive);
    }

    /** Pornește alarma (repetată la 10 s) și aduce aplicația în față. */
    void start(String title, String text) {
        // A repeated start while ringing replaces the notification, and removeCallbacks ensures
        // only one ring loop runs.
        handler.post(() -> {
            showNotification(title, text);
            bringToFront();
            active = true;
            handler.removeCallbacks(ring);
            handler.post(ring);
        });
    }

    /** Oprește alarma și închide notificarea. */
    void stop() {
        handler.post(() -> {
            active = false;
            handler.removeCallbacks(ring);
            try { if (ringtone != null) ringtone.stop(); } catch (Exception ignore) {}
            try {
                if (player != null) { player.stop(); player.release(); player = null; }
            } catch (Exception ignore) {}
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        });
    }

    private final Runnable ring = new Runnable() {
        @Override public void run() {
            // Plays and wakes now, then reposts itself, so the first ring is immediate and the
            // next follow every REPEAT_MS.
            if (!active) return;
            playOnce();
            wakeScreen();
            handler.postDelayed(this, REPEAT_MS);
        }
    };

    // telefon pe silențios/vibrație sau volum media zero
    private boolean muted() {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                || am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        } catch (Exception ignore) {
            // Treats an error as not muted, so the alarm still sounds when the ringer state can't
            // be read.
            return false;
        }
    }

    private void playOnce() {
        // Muting skips only the sound; ring still wakes the screen.
        if (muted()) return;
        try {
            // The previous player is released first, so repeated rings never stack players or leak
            // them.
            if (player != null) {
                try { player.stop(); } catch (Exception ignoreSt) {}
                player.release();
                player = null;
            }
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

            // A raw resource sits inside the APK, so playback needs the descriptor's offset and
            // length; the descriptor is closed once the data source is set.
            AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(R.raw.clopotel);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            // Releases the finished player but clears the field only if it is still the current
            // one, so a newer player is not lost.
            mp.setOnCompletionListener(done -> {
                done.release();
                if (player == done) player = null;
            });
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception ignore) {
            // Any failure while preparing or playing the chime falls back to the system ringtone.
            playFallback();
        }
    }

    // sunetul implicit de notificare (sau de alarmă) când clopoțelul nu poate fi redat
    private void playFallback() {
        try {
            // The ringtone is built once and reused; if no default notification sound exists, the
            // default alarm sound is used.
            if (ringtone == null) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (uri == null) uri = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(ctx, uri);
                if (ringtone == null) return;
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            }
            // Stopping first makes each ring restart from the beginning.
            if (ringtone.isPlaying()) ringtone.stop();
            ringtone.play();
        } catch (Exception ignore) {}
    }

    private void wakeScreen() {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // Acts only when the screen is off. The 15 s timed acquire releases itself, and
            // ON_AFTER_RELEASE keeps the screen on briefly afterwards.
            if (pm == null || pm.isInteractive()) return;
            PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE,
                "cama:order");
            wl.acquire(15_000);
        } catch (Exception ignore) {}
    }

    private void bringToFront() {
        // Skipped while MainActivity is resumed, so the page is not restarted or reordered while
        // in use.
        if (MainActivity.isVisible()) return;
        try {
            Intent it = new Intent(ctx, MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ctx.startActivity(it);
        } catch (Exception ignore) {
        }
    }

    private void showNotification(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            createChannels(ctx);

            Intent it = new Intent(ctx, MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across alarms;
            // the flags match bringToFront.
            PendingIntent pi = PendingIntent.getActivity(ctx, 1, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Before O there are no channels, so the builder takes no channel and PRIORITY_MAX
            // stands in for channel importance.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL)
                : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_launcher)
             .setContentTitle(title == null || title.isEmpty() ? "Comandă nouă" : title)
             .setContentText(text == null ? "" : text)
             .setCategory(Notification.CATEGORY_ALARM)
             .setVisibility(Notification.VISIBILITY_PUBLIC)
             .setContentIntent(pi)
             .setFullScreenIntent(pi, true)
             .setOngoing(true)
             .setAutoCancel(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                b.setPriority(Notification.PRIORITY_MAX);
            }
            nm.notify(NOTIF_ID, b.build());
        } catch (Exception ignore) {}
    }
}
