/*
 * Shows the app's web page in a full-window WebView, and the build role decides how the window
 * behaves. The courier role keeps the system bars and grants geolocation to the page. The other
 * roles keep the screen on and hide the bars, and the counter and courier roles also start a
 * background service. Loading starts at a lab URL, read once from a system property, or else at
 * the production address, and links to hosts outside an allowlist are not loaded. On a main-frame
 * error the page first reloads from cache, with a 30 s check that restores normal caching once the
 * network is validated; a second error shows an offline overlay and reloads every 10 s. Static
 * state (a visibility flag and a weak reference to the WebView) lets other classes ask whether the
 * page is on screen and push location into it.
 */
package digital.cama.kiosk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * Singura activitate a aplicației: pagina web într-un WebView, cu ecran
 * „offline” și reîncercare automată când pagina principală nu se încarcă.
 */
public class MainActivity extends Activity {

    /**
     * Null after onDestroy, so every runnable and callback that touches it checks for null first.
     */
    private WebView web;
    private TextView offline;
    /**
     * Bound to the main looper, so retry, checkOnline and the delayed dialogs run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final long RETRY_MS = 10_000;
    /**
     * Set when the offline overlay is shown, so onPageFinished of a failed load leaves the overlay
     * up; only retry clears it, just before reloading.
     */
    private boolean mainFrameFailed = false;
    private static final int REQ_BG = 7;
    private static final int REQ_LOC = 8;
    /**
     * Written in onResume and onPause on the UI thread and read by OrderAlert.bringToFront, which
     * may run at another time, hence volatile.
     */
    private static volatile boolean visible = false;
    // true cât timp pagina e servită din cache după o eroare de rețea
    private boolean fromCache = false;

    static boolean isVisible() { return visible; }

    /**
     * Counter and courier builds keep working out of view: they start KeepAliveService, ask for
     * background permissions, and keep the WebView running in onPause.
     */
    private static boolean listensInBackground() {
        return "counter".equals(BuildConfig.ROLE) || isCourier();
    }
    private static boolean isCourier() {
        return "courier".equals(BuildConfig.ROLE);
    }

    /**
     * Clearing the flag first lets a successful reload hide the overlay in onPageFinished; a
     * failing reload sets it again in onReceivedError, which schedules the next retry.
     */
    private final Runnable retry = () -> {
        if (web != null) { mainFrameFailed = false; web.reload(); }
    };

    // cât timp pagina vine din cache, verificăm la 30 s conexiunea și revenim
    // la modul de cache implicit când suntem din nou online
    private final Runnable checkOnline = new Runnable() {
        // Reschedules itself only while fromCache stays true, so the loop ends at the first check
        // that finds a validated network and switches back to LOAD_DEFAULT.
        @Override public void run() {
            if (web == null) return;
            if (fromCache && isOnline()) {
                fromCache = false;
                web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
            if (fromCache) handler.postDelayed(this, 30_000);
        }
    };
    /**
     * Weak, so the static field does not keep a destroyed activity's WebView alive; onCreate
     * points it at the newest WebView.
     */
    private static volatile WeakReference<WebView> current = new WeakReference<>(null);

    // trimite poziția curentă paginii prin window.__camaLoc
    static void pushLocation(Location loc) {
        // May be called from outside the UI thread, so the script runs through w.post. For
        // latitude 45.0, longitude 25.5 and accuracy 12.0, the page sees
        // window.__camaLoc(45.0,25.5,12.0,<now ms>); the && guard makes this a no-op until the
        // page defines the function.
        WebView w = current.get();
        if (w == null || loc == null) return;
        final String js = "window.__camaLoc&&window.__camaLoc("
            + loc.getLatitude() + "," + loc.getLongitude() + "," + loc.getAccuracy()
            + "," + System.currentTimeMillis() + ")";
        w.post(() -> { try { w.evaluateJavascript(js, null); } catch (Exception ignored) {} });
    }

    /**
     * Counts as online only when the active network has the VALIDATED capability, meaning the
     * system saw working internet access, not just a link.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            NetworkCapabilities nc = n == null ? null : cm.getNetworkCapabilities(n);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) { return true; /* assume online when uncertain */ }
    }

    // adresa de laborator (debug.cama.lab.url) are prioritate față de cea de producție
    private String startUrl() {
        String lab = labUrl();
        if (lab != null) return lab;
        return "https://orders.example/?app=" + BuildConfig.ROLE;
    }

    /**
     * Lower-cases only the host, so domain must already be lower case. "API.Shop.example" becomes
     * "api.shop.example" and matches by the ".shop.example" suffix, while "myshop.example" fails
     * both tests because the suffix needs the leading dot.
     */
    private static boolean isDomainOrSubdomain(String host, String domain) {
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /**
     * The first read is cached for the life of the process, including a null result, so getprop
     * runs only once and a changed property takes effect after a restart.
     */
    private static boolean labUrlRead = false;
    private static String labUrlCache = null;
    private static String labUrl() {
        if (labUrlRead) return labUrlCache;
        labUrlRead = true;
        return labUrlCache = readLabUrl();
    }
    private static String readLabUrl() {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"getprop", "debug.cama.lab.url"});
            BufferedReader br = new BufferedReader(
                new InputStreamReader(p.getInputStream()));
            String s = br.readLine(); br.close();
            s = s == null ? "" : s.trim();
            return (s.startsWith("http://") || s.startsWith("https://")) ? s : null;
        } catch (Exception ignore) {}
        return null;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Volume keys control the media stream, the same stream OrderAlert plays its chime on and
        // checks for zero volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // curierul păstrează bara de status; tejgheaua ține ecranul aprins
        if (isCourier()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(Color.rgb(0x0d, 0x0c, 0x0b));
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Applies to every role, so when OrderAlert brings this activity forward it shows over the
        // lock screen and turns the display on.
        showOverLockScreen();
        // Only roles other than kiosk and courier draw into the display cutout: short edges on P
        // and Q, always from R on.
        if (!"kiosk".equals(BuildConfig.ROLE) && !isCourier()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(lp);
        }
        // The same roles draw edge to edge from R on, under the bars that hideSystemBars then
        // hides.
        if (!"kiosk".equals(BuildConfig.ROLE) && !isCourier()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        // Both notification channels must exist before KeepAliveService posts its ongoing
        // notification.
        OrderAlert.createChannels(this);
        if (listensInBackground()) KeepAliveService.start(this);

        FrameLayout layer = new FrameLayout(this);
        layer.setBackgroundColor(Color.rgb(0x0d, 0x0c, 0x0b));

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(0x0d, 0x0c, 0x0b));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the page play order sounds without a tap, since a kiosk may go unattended.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (isCourier()) s.setGeolocationEnabled(true);
        // Appends " CamaKiosk/<role>/<version>", for example " CamaKiosk/counter/<version>", so
        // the page can tell it runs inside the app and in which role.
        s.setUserAgentString(s.getUserAgentString() + " CamaKiosk/" + BuildConfig.ROLE
            + "/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);
        // Exposes LocalBridge to page scripts as window.CamaLocal.
        web.addJavascriptInterface(new LocalBridge(this, web), "CamaLocal");
        current = new WeakReference<>(web);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Grants geolocation to any asking origin only in courier builds and does not
                // persist the choice (the third argument is false); other roles are denied.
                cb.invoke(origin, isCourier(), false);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning true stops the WebView from loading the URL. Only the production host,
                // the two allowlisted domains and their subdomains, and the lab host stay inside.
                // A URL without a host becomes "" and is blocked.
                Uri u = req.getUrl();
                Uri origin = Uri.parse("https://orders.example");
                // doar gazdele aplicației (și cea de laborator) rămân în WebView
                String host = u.getHost() != null ? u.getHost() : "";
                String lab = labUrl();
                String labHost = lab == null ? null : Uri.parse(lab).getHost();
                boolean sameOrigin = host.equals(origin.getHost())
                    || isDomainOrSubdomain(host, "shop.example")
                    || isDomainOrSubdomain(host, "firebaseapp.com")
                    || (labHost != null && host.equals(labHost));
                return !sameOrigin;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Errors for images or scripts are ignored; only the page itself switches to cache
                // or offline mode.
                if (req.isForMainFrame()) {
                    // prima eroare: reîncărcăm din cache; abia apoi arătăm ecranul offline
                    if (!fromCache) {
                        fromCache = true;
                        v.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        // Posted rather than called directly, so the reload starts after this
                        // callback returns.
                        handler.post(() -> v.reload());
                        // Removing first keeps a single online-check loop when errors repeat.
                        handler.removeCallbacks(checkOnline);
                        handler.postDelayed(checkOnline, 30_000);
                        return;
                    }
                    // Second main-frame error while already in cache mode: show the overlay and
                    // schedule one retry, removing any pending one so reloads never pile up.
                    mainFrameFailed = true;
                    showOffline(true);
                    handler.removeCallbacks(retry);
                    handler.postDelayed(retry, RETRY_MS);
                }
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                if (!mainFrameFailed) showOffline(false);
            }
        });

        offline = new TextView(this);
        offline.setText("Fără conexiune la internet.\nReîncercăm automat…");
        offline.setTextColor(Color.WHITE);
        offline.setTextSize(24);
        offline.setGravity(Gravity.CENTER);
        offline.setBackgroundColor(Color.rgb(0x1b, 0x19, 0x16));
        offline.setVisibility(View.GONE);

        layer.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView, so it draws on top while visible.
        layer.addView(offline, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layer);

        // After recreation, restoreState brings back history and the current page instead of
        // reloading the start URL.
        if (saved != null) {
            web.restoreState(saved);
        } else {
            web.loadUrl(startUrl());
        }

        if (!isCourier()) {
            askAutoStartOnce();
        } else {
            askLocationOnce();
        }
        if (listensInBackground()) askBackgroundOnce();
    }

    private void askLocationOnce() {
        // Unlike the other prompts, no flag is stored here, so every launch asks again while fine
        // location is not granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQ_LOC);
            } catch (Exception ignore) {}
        }
    }

    private void showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    // cere o singură dată permisiunea de notificări și scutirea de la optimizarea bateriei
    private void askBackgroundOnce() {
        // Each "asked" flag is saved before prompting, so a declined request is not asked again on
        // later launches.
        SharedPreferences p = getSharedPreferences("cama", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !p.getBoolean("askedNotif", false)) {
            p.edit().putBoolean("askedNotif", true).apply();
            try {
                requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_BG);
            } catch (Exception ignore) {}
        }
        // The flag is saved only when the app is not already exempt, so an exempt device is
        // checked again on later launches. The settings screen opens 4 s later, unless the
        // activity is finishing.
        if (!p.getBoolean("askedBattery", false)) {
            boolean ignoring = false;
            try {
                PowerManager pm = (PowerManager)
                    getSystemService(POWER_SERVICE);
                ignoring = pm != null
                    && pm.isIgnoringBatteryOptimizations(getPackageName());
            } catch (Exception ignore) {}
            if (!ignoring) {
                p.edit().putBoolean("askedBattery", true).apply();
                handler.postDelayed(() -> {
                    if (isFinishing()) return;
                    try {
                        startActivity(new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName())));
                    } catch (Exception ignore) {}
                }, 4000);
            }
        }
    }

    // pornirea automată cere „Afișare peste alte aplicații”; întrebăm o singură dată
    private void askAutoStartOnce() {
        // Stops early below Q or when overlay permission is already granted; otherwise it shows
        // the dialog once, 1.5 s after launch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (Settings.canDrawOverlays(this)) return;
        SharedPreferences p = getSharedPreferences("cama", MODE_PRIVATE);
        if (p.getBoolean("askedAutoStart", false)) return;
        p.edit().putBoolean("askedAutoStart", true).apply();
        handler.postDelayed(() -> {
            if (isFinishing()) return;
            try {
                new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Pornire automată")
                    .setMessage("Ca " + getString(R.string.app_name) + " să se deschidă "
                        + "singură când pornești dispozitivul, permite "
                        + "„Afișare peste alte aplicații” în ecranul care urmează, apoi apasă Înapoi.")
                    .setPositiveButton("Permite", (d, w) -> openOverlaySettings())
                    .setNegativeButton("Mai târziu", null)
                    .show();
            } catch (Exception ignore) {}
        }, 1500);
    }

    /**
     * If the per-package overlay screen cannot be opened, it falls back to the general overlay
     * settings list.
     */
    private void openOverlaySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); }
            catch (Exception ignore) {}
        }
    }

    private void showOffline(boolean on) {
        offline.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate to keep WebView history across recreation.
        if (web != null) web.saveState(out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs again on every focus gain, because dialogs, settings screens and swipes can bring
        // the bars back.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        // curierul păstrează barele de sistem
        if (isCourier()) return;
        // Before R it uses the immersive-sticky flags; from R on the insets controller hides both
        // bars and lets a swipe show them briefly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // BACK navighează în istoric; fără istoric, curierul trimite aplicația în fundal
        if (key == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed. With no history, non-courier roles do nothing, so Back
            // never leaves the kiosk page.
            if (web != null && web.canGoBack()) web.goBack();
            else if (isCourier()) moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // OrderAlert brings the activity forward with SINGLE_TOP, so the new intent arrives here;
        // setIntent makes getIntent return it.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Roles that listen in the background keep the WebView's scripts and timers running while
        // paused, so the page keeps receiving orders; other roles pause it.
        visible = false;
        if (web != null && !listensInBackground()) web.onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (web != null) web.onResume();
        hideSystemBars();
    }
    @Override
    protected void onDestroy() {
        // Pending retry and online-check runnables are removed before the WebView is destroyed, so
        // none fires against it.
        handler.removeCallbacks(retry);
        handler.removeCallbacks(checkOnline);
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
