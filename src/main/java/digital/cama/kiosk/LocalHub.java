/*
 * Runs a small HTTP server on port 8787 that keeps kiosk orders as JSON in memory and mirrors them
 * to a file in the app's files directory. One hub exists per process, built from the application
 * context, and it loads the file on creation. start() opens the socket and launches an accept
 * thread that passes each connection to a six-thread pool. handle() parses one request, routes it,
 * replies once and closes the connection. The order and counter maps are shared by pool threads,
 * so the methods that read or change them lock the hub, and each change is rewritten to disk by
 * save().
 */
package digital.cama.kiosk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cama Hub — mini-server local pe portul 8787.
 * GET /ping · GET|POST /orders · POST /orders/:id — /orders cer X-Cama-Key.
 */
public final class LocalHub {

    public static final int PORT = 8787;
    /**
     * A counter key that has not been seen yet starts from this value, so its first order gets
     * number 501.
     */
    private static final int OFFLINE_BASE = 500;
    /**
     * 48 × 3,600,000 ms = 172,800,000 ms; prune() drops orders whose createdAt is older than now
     * minus this.
     */
    private static final long KEEP_MS = 48L * 3600_000L;  // 48h
    private static final String TAG = "CamaHub";

    /**
     * The single hub, created lazily under the class lock in get().
     */
    private static LocalHub instance;

    private final File file;
    private ServerSocket server;
    /**
     * orders maps an order id to its stored object, and counters maps a counter key to the last
     * number it handed out; load() replaces both.
     */
    private JSONObject orders = new JSONObject();
    private JSONObject counters = new JSONObject();
    /**
     * While this is empty, every request other than OPTIONS and /ping gets 403. It is volatile
     * because request threads read it without the lock.
     */
    private volatile String key = "";
    private final ExecutorService pool = Executors.newFixedThreadPool(6);

    private LocalHub(Context ctx) {
        file = new File(ctx.getFilesDir(), "hub-orders.json");
        load();
    }

    public static synchronized LocalHub get(Context ctx) {
        // Holding the application context rather than the caller's keeps the long-lived singleton
        // off any activity.
        if (instance == null) instance = new LocalHub(ctx.getApplicationContext());
        return instance;
    }

    public boolean running() {
        // Reads the field once so the null check and isClosed() test the same socket.
        ServerSocket server = this.server;
        return server != null && !server.isClosed();
    }

    public synchronized void start(String apiKey) {
        // A null key or one shorter than 16 characters is ignored and the previous key stays. A
        // valid key replaces it even when the server is already running.
        if (apiKey != null && apiKey.length() >= 16) key = apiKey;
        if (running()) return;
        try {
            server = new ServerSocket(PORT);
            server.setReuseAddress(true);
        } catch (Exception e) {
            Log.w(TAG, "nu pot porni pe portul " + PORT, e);
            // Clearing the field makes running() report false, so a later start() can try to bind
            // again.
            server = null;
            return;
        }
        Thread t = new Thread(() -> {
            // Ends once the socket is closed; accept errors while it is still open are swallowed
            // and the loop continues.
            while (running()) {
                try {
                    Socket sock = server.accept();
                    // Only six requests run at once; further connections wait in the executor's
                    // queue.
                    pool.execute(() -> handle(sock));
                } catch (Exception e) {
                    if (!running()) break;
                }
            }
        }, "cama-hub");
        t.setDaemon(true);
        t.start();
    }

    public synchronized int count() {
        return orders.length();
    }

    // ── http minimal ───────────────────────────────────────────────
    private void handle(Socket sock) {
        // The socket is closed after exactly one request, which matches the Connection: close
        // header sent by write().
        try (Socket s = sock) {
            // A client silent for 5 s makes a read throw; the error is logged and the connection
            // closes with no reply.
            s.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null) return;
            String[] parts = line.split(" ");
            if (parts.length < 2) return;
            // For example "POST /orders?x=1 HTTP/1.1" yields method POST and, once the query is
            // cut, path /orders.
            String method = parts[0].toUpperCase(Locale.ROOT);
            String path = parts[1];
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            int length = 0;
            String apiKey = "";
            while (true) {
                String h = readLine(in);
                // The header block ends at the first blank line or at end of stream.
                if (h == null || h.isEmpty()) break;
                int c = h.indexOf(':');
                if (c <= 0) continue;
                String k = h.substring(0, c).trim().toLowerCase(Locale.ROOT);
                String v = h.substring(c + 1).trim();
                // The body is capped at 512 × 1024 = 524,288 bytes. A non-numeric value throws, so
                // the request is only logged and gets no reply; a negative one gives an empty body
                // through the Math.max below.
                if (k.equals("content-length")) length = Math.min(Integer.parseInt(v), 512 * 1024);
                if (k.equals("x-cama-key")) apiKey = v;
            }
            byte[] raw = new byte[Math.max(0, length)];
            int read = 0;
            // Reads until the declared length or end of stream, and decodes only the bytes that
            // actually arrived.
            while (read < raw.length) {
                int n = in.read(raw, read, raw.length - read);
                if (n < 0) break;
                read += n;
            }
            String body = new String(raw, 0, read, StandardCharsets.UTF_8);

            int status;
            String reply;
            // CORS preflight gets 204 with the headers from write() and needs no key.
            if (method.equals("OPTIONS")) {
                status = 204;
                reply = "";
            } else if (path.equals("/ping")) {
                status = 200;
                reply = new JSONObject().put("ok", true).put("orders", count()).put("at", System.currentTimeMillis()).toString();
            } else if (key.isEmpty() || !key.equals(apiKey)) {
                status = 403;
                reply = "{\"error\":\"key\"}";
            } else if (method.equals("GET") && path.equals("/orders")) {
                status = 200;
                // Written out under the lock, as a pool thread may patch these orders meanwhile.
                synchronized (this) { reply = list().toString(); }
            } else if (method.equals("POST") && path.equals("/orders")) {
                // A body that is not a JSON object throws here and the request ends in the log
                // with no reply.
                JSONObject saved = create(new JSONObject(body));
                if (saved == null) {
                    status = 400;
                    reply = "{\"error\":\"order\"}";
                } else {
                    status = 200;
                    synchronized (this) { reply = saved.toString(); }
                }
            } else if (method.equals("POST") && path.startsWith("/orders/")) {
                // Everything after "/orders/" is used as the id as is, so /orders/a1 patches the
                // order stored under "a1".
                JSONObject saved = patch(path.substring("/orders/".length()), new JSONObject(body));
                if (saved == null) {
                    status = 404;
                    reply = "{\"error\":\"not-found\"}";
                } else {
                    status = 200;
                    synchronized (this) { reply = saved.toString(); }
                }
            } else {
                status = 404;
                reply = "{\"error\":\"path\"}";
            }
            write(s.getOutputStream(), status, reply);
        } catch (Exception e) {
            Log.w(TAG, "cerere", e);
        }
    }

    /**
     * Reads single bytes up to LF and drops CR. After 8,193 bytes it stops, so the rest of a
     * longer line is read as the next line. It returns null only when the stream ends before any
     * byte.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == '\n') break;
            if (ch != '\r') bo.write(ch);
            if (bo.size() > 8192) break;
        }
        if (ch == -1 && bo.size() == 0) return null;
        return bo.toString("UTF-8");
    }

    private static void write(OutputStream out, int status, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // Any status not listed, such as 400, gets the reason phrase Bad Request.
        String text = status == 200 ? "OK" : status == 204 ? "No Content" : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : "Bad Request";
        // Content-Length counts the UTF-8 bytes of the body, which can exceed its character count.
        out.write(("HTTP/1.1 " + status + " " + text + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + b.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Access-Control-Allow-Headers: Content-Type, X-Cama-Key\r\n"
                + "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n"
                + "Access-Control-Allow-Private-Network: true\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

    // ── logica hub-ului ────────────────────────────────────────────
    private synchronized JSONObject list() throws Exception {
        // Expired orders leave memory here, but the file is only rewritten on the next create or
        // patch.
        prune();
        JSONArray arr = new JSONArray();
        for (Iterator<String> it = orders.keys(); it.hasNext(); ) arr.put(orders.getJSONObject(it.next()));
        return new JSONObject().put("orders", arr);
    }

    private synchronized JSONObject create(JSONObject o) throws Exception {
        String id = o.optString("id", "");
        String dayKey = o.optString("dayKey", "");
        // An order without id, dayKey or items gets a null result, which handle() turns into 400.
        if (id.isEmpty() || dayKey.isEmpty() || !o.has("items")) return null;
        // A repeated POST with a known id returns the stored order unchanged and uses no number,
        // so retries make no duplicates.
        if (orders.has(id)) return orders.getJSONObject(id);
        // Without counterKey, numbering runs per dayKey: the first order of a new day gets 501,
        // the next 502.
        String counter = o.optString("counterKey", dayKey);
        int last = counters.optInt(counter, OFFLINE_BASE);
        int number = last + 1;
        counters.put(counter, number);
        long now = System.currentTimeMillis();
        // number, counterKey, offline and synced are always set here, overriding the client's
        // values, while a client's status and createdAt are kept.
        o.put("number", number);
        o.put("counterKey", counter);
        o.put("status", o.optString("status", "new"));
        o.put("offline", true);
        o.put("synced", false);
        if (!o.has("createdAt")) o.put("createdAt", now);
        o.put("updatedAt", now);
        orders.put(id, o);
        save();
        return o;
    }

    private synchronized JSONObject patch(String id, JSONObject body) throws Exception {
        if (!orders.has(id)) return null;
        JSONObject o = orders.getJSONObject(id);
        // Only these five fields can change; other keys in the body are ignored, and values are
        // copied without type checks.
        for (String k : new String[]{"status", "updatedAt", "readyAt", "kitchenDoneAt", "synced"})
            if (body.has(k)) o.put(k, body.get(k));
        save();
        return o;
    }

    /**
     * Has no lock of its own; it is called from list(), which holds the lock, and from load()
     * during construction. An order without createdAt counts as 0 and is always dropped.
     */
    private void prune() throws Exception {
        long cutoff = System.currentTimeMillis() - KEEP_MS;
        // Ids are collected first so that no key is removed while the key iterator is still
        // walking the map.
        List<String> drop = new ArrayList<>();
        for (Iterator<String> it = orders.keys(); it.hasNext(); ) {
            String id = it.next();
            if (orders.getJSONObject(id).optLong("createdAt", 0) < cutoff) drop.add(id);
        }
        for (String id : drop) orders.remove(id);
    }

    private void load() {
        // A missing or unreadable file or invalid JSON is ignored, leaving both maps empty.
        try (FileInputStream f = new FileInputStream(file)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = f.read(buffer)) > 0) bo.write(buffer, 0, n);
            JSONObject data = new JSONObject(bo.toString("UTF-8"));
            orders = data.optJSONObject("orders") != null ? data.getJSONObject("orders") : new JSONObject();
            counters = data.optJSONObject("counters") != null ? data.getJSONObject("counters") : new JSONObject();
            prune();
        } catch (Exception ignored) { /* prima pornire */ }
    }

    private void save() {
        try {
            // The full state goes to a sibling .tmp file that is then renamed over the target, so
            // the target is only replaced by a completely written copy.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream f = new FileOutputStream(tmp)) {
                f.write(new JSONObject().put("orders", orders).put("counters", counters).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            // If the rename fails, the earlier file stays and the failure is only logged.
            if (!tmp.renameTo(file)) Log.w(TAG, "nu pot salva comenzile");
        } catch (Exception e) {
            Log.w(TAG, "salvare", e);
        }
    }

    /** IPv4 LAN; preferă interfețele wlan/eth, altfel prima adresă locală găsită. */
    public static String localIp() {
        // Interfaces are scanned in enumeration order, so the earliest matching wlan or eth
        // address wins. The fallback is the first site-local IPv4 address on any other active
        // non-loopback interface. An empty string is returned when nothing matches or enumeration
        // throws.
        try {
            String fallback = "";
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a.isLoopbackAddress() || !(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    String name = ni.getName().toLowerCase(Locale.ROOT);
                    if (name.startsWith("wlan") || name.startsWith("eth")) return a.getHostAddress();
                    if (fallback.isEmpty()) fallback = a.getHostAddress();
                }
            }
            return fallback;
        } catch (Exception e) {
            return "";
        }
    }
}
