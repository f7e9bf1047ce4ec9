/*
 * Checks MainActivity from launch. At launch it checks the page URL and user agent, the JavaScript
 * bridge, the keep-screen-on flag, both notification channels and the keep-alive service start. It
 * then checks the one-time permission asks and their timing, the state kept across a recreate, and
 * the offline fallback and recovery. Finally it checks which hosts stay in the WebView, the back
 * key, external links, and printing with no printer service. The request and error helpers at the
 * end are shared with LabUrlTest.
 */
package digital.cama.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void launchShowsPageWithBridgeAndAsksOnce() {
        ActivityController<MainActivity> c = Kiosk.launch();
        MainActivity a = c.get();
        WebView web = Kiosk.web(a);
        // With no lab URL set, the counter role's default page is loaded.
        assertEquals("https://orders.example/?app=counter", shadowOf(web).getLastLoadedUrl());
        // The user agent gains a suffix naming the role and version.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" CamaKiosk/counter/1.0.214"));
        assertNotNull(Kiosk.bridge(a));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("orders"));
        assertNotNull(nm.getNotificationChannel("keepalive"));
        assertEquals(KeepAliveService.class.getName(),
            shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());

        // the one-time asks: notifications now, the overlay dialog after 1.5 s, battery after 4 s
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
        // This consumes the permission prompt, so the next read returns the settings screen
        // started from the dialog.
        shadowOf(a).getNextStartedActivity(); // the permission prompt
        // The overlay dialog is due 1.5 s after launch, so idling exactly that long shows it.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        // 1.5 s plus 2.5 s reaches the 4 s mark, when the battery optimisation ask is started.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());

        // the page survives a recreate; the asks are not repeated
        shadowOf(web).pushEntryToHistory("https://orders.example/menu");
        c.recreate();
        MainActivity b = c.get();
        assertEquals("https://orders.example/menu", Kiosk.web(b).getUrl());
        ShadowAlertDialog.reset();
        // Five seconds covers both delays; no dialog and no started activity show the asks are
        // remembered across the recreate.
        shadowOf(b.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test public void offlineScreenRetriesAndRecovers() {
        MainActivity a = Kiosk.launch().get();
        WebView web = Kiosk.web(a);
        View offline = Kiosk.layer(a).getChildAt(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // These capabilities lack NET_CAPABILITY_VALIDATED, so the network counts as not online
        // until it is added.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // a sub-resource error changes nothing
        client.onReceivedError(web, request("https://orders.example/a.png", false), error());
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());

        // first main-frame error: reload from cache, no offline text yet
        client.onReceivedError(web, request("https://orders.example/", true), error());
        shadowOf(a.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, offline.getVisibility());

        // second: offline text, retried after 10 s; a finished page hides it
        client.onReceivedError(web, request("https://orders.example/", true), error());
        assertEquals(View.VISIBLE, offline.getVisibility());
        client.onPageFinished(web, "https://orders.example/");
        assertEquals(View.VISIBLE, offline.getVisibility());
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, shadowOf(web).getReloadInvocations());
        client.onPageFinished(web, "https://orders.example/");
        assertEquals(View.GONE, offline.getVisibility());

        // still offline at the 30 s check; back online, the default cache mode returns
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
        // Once the network is validated, the next check within 30 s restores LOAD_DEFAULT.
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
    }

    @Test public void onlyAppHostsStayInWebViewAndBackGoesBack() {
        MainActivity a = Kiosk.launch().get();
        WebView web = Kiosk.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means shouldOverrideUrlLoading returns false and the WebView keeps the page. The
        // host match ignores case, accepts subdomains of shop.example but not of orders.example,
        // and rejects lookalike hosts and non-web schemes.
        Map<String, Boolean> stays = Map.of(
            "https://orders.example/menu", true,
            "https://shop.example/", true,
            "https://Pizza.Shop.example/cart", true,
            "https://cama.firebaseapp.com/x", true,
            "https://sub.orders.example/", false,
            "https://notshop.example/", false,
            "tel:0700", false);
        stays.forEach((url, stay) ->
            assertEquals(url, !stay, client.shouldOverrideUrlLoading(web, request(url, true))));

        // Back is consumed even with no history, so the activity never finishes; goBack runs only
        // once canGoBack is true.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    @Test public void openExternalLeavesTheApp() {
        MainActivity a = Kiosk.launch().get();
        // openExternal hands the URL to another app as an ACTION_VIEW intent in a new task.
        Kiosk.bridge(a).openExternal("https://maps.example/?q=Cama");
        Intent i = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://maps.example/?q=Cama"), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void nothingPrintsWithoutPrinterService() throws Exception {
        LocalBridge bridge = Kiosk.bridge(Kiosk.launch().get());
        // Without the printer service package, all three printer calls report that no printer is
        // present.
        assertFalse(bridge.canPrint());
        assertFalse(bridge.print("{\"lines\":[{\"t\":\"text\",\"text\":\"x\"}]}"));
        assertFalse(new org.json.JSONObject(bridge.printerStatus()).getBoolean("servicePresent"));
    }

    /**
     * A request stub in which only the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A host lookup failure, the error fed to onReceivedError by the offline test.
     */
    static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
