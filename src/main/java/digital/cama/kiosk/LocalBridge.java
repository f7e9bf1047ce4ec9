/*
 * Exposes Android features to the WebView's JavaScript: receipt printing in the counter role,
 * device and hub info, fullscreen order alerts, courier tracking, external links and LAN HTTP
 * requests. request runs on a three-thread pool and reports back by calling window.__camaLocal(id,
 * status, body) on the UI thread, so the page must define that callback to receive results. Role
 * checks against BuildConfig.ROLE gate printing and tracking, while ReceiptPrinter, LocalHub and
 * OrderAlert are reached through their get accessors.
 */
package digital.cama.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * LocalBridge — punte JS↔Android pentru WebView.
 * Cererile HTTP locale rulează pe un pool de fundal, iar rezultatul e trimis
 * înapoi pe thread-ul UI.
 */
public final class LocalBridge {
    private final Context ctx;
    private final WebView web;
    /**
     * At most three requests run at once; further calls wait in the queue until a thread is free.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    LocalBridge(Context ctx, WebView web) {
        // Only the application context is kept, so the bridge does not hold on to the hosting
        // activity.
        this.ctx = ctx.getApplicationContext();
        this.web = web;
        if ("counter".equals(BuildConfig.ROLE)) ReceiptPrinter.get(this.ctx); // inițializează imprimanta
    }

    @JavascriptInterface public boolean canPrint() {
        // Doar contorul printează.
        return "counter".equals(BuildConfig.ROLE) && ReceiptPrinter.get(ctx).available();
    }

    @JavascriptInterface public String printerStatus() { return ReceiptPrinter.get(ctx).status(); }

    /** Printează un bon (doar pe contor). */
    @JavascriptInterface public boolean print(String json) {
        if (!"counter".equals(BuildConfig.ROLE)) return false;
        return ReceiptPrinter.get(ctx).print(json);
    }

    @JavascriptInterface public String info() {
        try {
            LocalHub h = LocalHub.get(ctx);
            // Any exception while building the JSON yields an empty object; the port is always
            // reported as 8787.
            return new JSONObject()
                    .put("role", BuildConfig.ROLE)
                    .put("ip", LocalHub.localIp())
                    .put("port", LocalHub.PORT)
                    .put("hub", h.running())
                    .put("orders", h.count())
                    .put("version", BuildConfig.VERSION_NAME)
                    .toString();
        } catch (Exception e) { return "{}"; }
    }

    // ─────────── Fullscreen order alert ───────────
    @JavascriptInterface public void alert(String title, String body) {
        OrderAlert.get(ctx).start(title, body);
    }
    @JavascriptInterface public void alertStop() { OrderAlert.get(ctx).stop(); }

    // Curier: start/stop keep-alive + GPS foreground service (ascultă ACTION_TRACK_*)
    @JavascriptInterface public boolean trackStart() {
        if (!"courier".equals(BuildConfig.ROLE)) return false;
        KeepAliveService.track(ctx, true);
        return true;
    }
    @JavascriptInterface public void trackStop() {
        if ("courier".equals(BuildConfig.ROLE)) KeepAliveService.track(ctx, false);
    }

    // Deschide un URL extern din afara WebView
    @JavascriptInterface public void openExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface public String startHub(String key) {
        LocalHub.get(ctx).start(key);
        // Returns the same JSON as info, read after start so the hub state reflects this call.
        return info();
    }

    /**
     * Async LAN HTTP → __camaLocal(id,status,body) on the JS main thread.
     * Host is restricted to private/loopback ranges.
     */
    @JavascriptInterface public void request(String id, String method, String url, String body, String key, int timeoutMs) {
        pool.execute(() -> {
            int status = 0;
            String out = "";
            HttpURLConnection c = null;
            try {
                Uri u = Uri.parse(url);
                // Only plain http with a host that isLocal accepts gets through; anything else
                // throws and is reported as status 0 with an empty body.
                if (!"http".equals(u.getScheme()) || !isLocal(u.getHost()))
                    throw new IllegalArgumentException("adresă");
                c = (HttpURLConnection) new URL(url).openConnection();
                // Clamps the timeout to 500 to 10000 ms: 200 becomes 500, 30000 becomes 10000, and
                // 3000 stays as it is.
                int t = Math.max(500, Math.min(timeoutMs, 10_000));
                c.setConnectTimeout(t);
                c.setReadTimeout(t);
                // Any method other than POST, in any letter case, is sent as GET.
                c.setRequestMethod("POST".equalsIgnoreCase(method) ? "POST" : "GET");
                c.setRequestProperty("X-Cama-Key", key == null ? "" : key);
                c.setUseCaches(false);
                if ("POST".equalsIgnoreCase(method)) {
                    byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The length counts UTF-8 bytes, not characters, so it matches the data
                    // actually written even for multi-byte text.
                    c.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(data); }
                }
                int code = c.getResponseCode();
                // Responses with code 400 or above are read from the error stream so their body
                // still reaches JavaScript; if that stream is null the text stays empty.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                String text = "";
                if (in != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    in.close();
                    text = bo.toString("UTF-8");
                }
                // status/corp se raportează doar dacă răspunsul a fost citit complet
                status = code;
                out = text;
            } catch (Exception ignored) {
            } finally {
                // Also when a read fails or times out, so no stream or connection stays open.
                if (c != null) c.disconnect();
            }
            // Escape robust al răspunsului (ghilimele/newline-uri) prin JSONObject.quote.
            String js = "window.__camaLocal&&window.__camaLocal("
                    + JSONObject.quote(id) + "," + status
                    + "," + JSONObject.quote(out) + ")";
            // The script's window.__camaLocal&& guard skips the call when the page has not defined
            // the callback; WebView must be used on its UI thread, so the script is posted there
            // from the pool thread.
            web.post(() -> {
                try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
            });
        });
    }

    private static boolean isLocal(String h) {
        if (h == null) return false;
        // Only a dotted IPv4 address: a name such as 10.example.com could resolve anywhere.
        if (!h.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")) return false;
        if (h.equals("127.0.0.1") || h.startsWith("192.168.") || h.startsWith("10.")) return true;
        if (h.startsWith("172.")) {
            try { int o = Integer.parseInt(h.split("\\.")[1]); return o >= 16 && o <= 31; }
            catch (Exception e) { return false; }
        }
        return false;
    }
}
