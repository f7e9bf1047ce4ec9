/*
 * Exercises the local order hub that the counter app serves over plain HTTP on loopback port 8787.
 * It covers starting the hub from the page bridge, key checks, input validation and order
 * numbering per day and counter. It also covers partial updates, saving to and reading back
 * hub-orders.json, dropping old orders, and page requests relayed to the LAN. Every test launches
 * a new activity and calls startHub, but the hub is made once per process. For that reason each
 * order id and day key carries a per-test suffix. Raw HTTP goes through call, which returns the
 * status and body as strings.
 */
package digital.cama.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalHubTest {
    /**
     * The key the hub is started with; each request that needs it sends it in the X-Cama-Key
     * header.
     */
    static final String KEY = "counter-key-0123456789";
    /**
     * The loopback address plus the port that info reports.
     */
    static final String HUB = "http://127.0.0.1:8787";
    /** The hub is made once a process, from the first app's context: its files live there. */
    private static Context hubContext;

    private MainActivity activity;
    private LocalBridge bridge;
    /** Unique per test, so the tests hold in any order against the one hub. */
    private final String day = "d" + System.nanoTime();

    /**
     * Runs before each test; startHub is called again even when the hub is already up, and must
     * still report hub as true.
     */
    @Before public void startHub() throws Exception {
        activity = Kiosk.launch().get();
        bridge = Kiosk.bridge(activity);
        // Only the first test's context is kept, because the hub writes its files where it was
        // first made.
        if (hubContext == null) hubContext = activity.getApplicationContext();
        // startHub returns a JSON string describing the hub.
        JSONObject info = new JSONObject(bridge.startHub(KEY));
        assertTrue(info.getBoolean("hub"));
    }

    @Test public void infoDescribesTheRunningHub() throws Exception {
        post("/orders", order("i1" + day, day), KEY);
        JSONObject info = new JSONObject(bridge.info());
        assertEquals("counter", info.getString("role"));
        assertEquals(8787, info.getInt("port"));
        assertTrue(info.getBoolean("hub"));
        // The hub holds orders from every test in the process, so the count is compared with what
        // /ping reports at the same moment rather than with a fixed number.
        assertEquals(new JSONObject(get("/ping", null)[1]).getInt("orders"), info.getInt("orders"));
        // The same version appears in the user agent suffix checked by MainActivityTest.
        assertEquals("1.0.214", info.getString("version"));
        assertTrue(info.has("ip"));
        // a short key does not replace the one the hub runs with
        bridge.startHub("short");
        // The 403 for "short" and the 200 for KEY show the hub kept running with the original key.
        assertEquals("403", get("/orders", "short")[0]);
        assertEquals("200", get("/orders", KEY)[0]);
    }

    @Test public void ordersAreNumberedPerDayAndCounter() throws Exception {
        JSONObject a = new JSONObject(post("/orders", order("a" + day, day), KEY)[1]);
        // A new day and counter starts numbering at 501, and a newly stored order comes back
        // marked offline, unsynced and new.
        assertEquals(501, a.getInt("number"));
        assertTrue(a.getBoolean("offline"));
        assertFalse(a.getBoolean("synced"));
        assertEquals("new", a.getString("status"));
        assertEquals(502, new JSONObject(post("/orders", order("b" + day, day), KEY)[1]).getInt("number"));
        // the same id again is the same order, and takes no number
        assertEquals(501, new JSONObject(post("/orders", order("a" + day, day), KEY)[1]).getInt("number"));
        assertEquals(503, new JSONObject(post("/orders", order("c" + day, day), KEY)[1]).getInt("number"));
        // A different counterKey on the same day starts its own sequence at 501.
        JSONObject counter = order("k" + day, day).put("counterKey", "bar-" + day);
        assertEquals(501, new JSONObject(post("/orders", counter, KEY)[1]).getInt("number"));
        // A different day key, the day with "x" appended, also starts at 501.
        assertEquals(501, new JSONObject(post("/orders", order("n" + day, day + "x"), KEY)[1]).getInt("number"));

        // The listing includes other tests' orders, so only day keys starting with this test's day
        // are counted: a, b, c, k and n make five, and the repeated a is stored once.
        JSONArray listed = new JSONObject(get("/orders", KEY)[1]).getJSONArray("orders");
        int mine = 0;
        for (int i = 0; i < listed.length(); i++)
            if (listed.getJSONObject(i).getString("dayKey").startsWith(day)) mine++;
        assertEquals(5, mine);
    }

    @Test public void refusesWhatItCannotServe() throws Exception {
        // /ping needs no key, but /orders without one is refused.
        assertEquals("200", get("/ping", null)[0]);
        assertEquals("403", get("/orders", null)[0]);
        assertEquals("403", post("/orders", order("w" + day, day), "wrong-key-0123456789")[0]);
        // An empty id, an empty day key and a missing items array each give 400.
        assertEquals("400", post("/orders", order("", day), KEY)[0]);
        assertEquals("400", post("/orders", order("x" + day, ""), KEY)[0]);
        JSONObject noItems = order("y" + day, day);
        noItems.remove("items");
        assertEquals("400", post("/orders", noItems, KEY)[0]);
        // A change posted to an unknown order id gives 404, and so does an unknown path such as
        // /menu.
        assertEquals("404", post("/orders/none-" + day, new JSONObject().put("status", "ready"), KEY)[0]);
        assertEquals("404", get("/menu", KEY)[0]);

        // A browser preflight gets 204 with CORS headers that allow any origin and the key header,
        // so the page can call the hub from its own origin.
        HttpURLConnection c = (HttpURLConnection) new URL(HUB + "/orders").openConnection();
        c.setRequestMethod("OPTIONS");
        assertEquals(204, c.getResponseCode());
        assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
        assertTrue(c.getHeaderField("Access-Control-Allow-Headers").contains("X-Cama-Key"));
    }

    @Test public void patchChangesOnlyItsFiveFieldsAndIsSaved() throws Exception {
        String id = "p" + day;
        post("/orders", order(id, day), KEY);
        // The change sets the five allowed fields and also tries number and items, which must be
        // left untouched.
        JSONObject change = new JSONObject().put("status", "ready").put("updatedAt", 5).put("readyAt", 6)
            .put("kitchenDoneAt", 7).put("synced", true).put("number", 999).put("items", new JSONArray());
        JSONObject o = new JSONObject(post("/orders/" + id, change, KEY)[1]);
        assertEquals("ready", o.getString("status"));
        assertEquals(5, o.getLong("updatedAt"));
        assertEquals(6, o.getLong("readyAt"));
        assertEquals(7, o.getLong("kitchenDoneAt"));
        assertTrue(o.getBoolean("synced"));
        // number stays 501 and items keeps its one line, despite 999 and an empty array in the
        // change.
        assertEquals(501, o.getInt("number"));
        assertEquals(1, o.getJSONArray("items").length());

        // The hub writes under the first context's files directory; orders are keyed by id, and
        // this day's counter holds 501, the last number it gave out.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
            new File(hubContext.getFilesDir(), "hub-orders.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("ready", saved.getJSONObject("orders").getJSONObject(id).getString("status"));
        assertEquals(501, saved.getJSONObject("counters").getInt(day));
    }

    @Test public void newHubReadsOrdersBackAndDrops48HoursOld() throws Exception {
        long now = System.currentTimeMillis();
        post("/orders", order("f" + day, day), KEY);
        // 3600_000L is one hour in milliseconds: 49 hours back is past the 48-hour limit, while 47
        // hours is within it.
        post("/orders", order("o" + day, day).put("createdAt", now - 49 * 3600_000L), KEY);
        post("/orders", order("e" + day, day).put("createdAt", now - 47 * 3600_000L), KEY);
        String listed = get("/orders", KEY)[1];
        assertTrue(listed.contains("f" + day));
        assertTrue(listed.contains("e" + day));
        // The 49-hour-old order is missing from the list even though it was posted moments
        // earlier.
        assertFalse(listed.contains("o" + day));

        // as a new process would: a hub built from the same app reads the file
        post("/orders", order("g" + day, day).put("createdAt", now - 49 * 3600_000L), KEY);
        // The Context constructor is private, so reflection builds a second hub from the same
        // files, as a new process would.
        Constructor<LocalHub> make = LocalHub.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        LocalHub reborn = make.newInstance(hubContext);
        assertEquals(LocalHub.get(hubContext).count() - 1, reborn.count());
    }

    @Test public void requestReachesLanAndAnswersThePage() throws Exception {
        WebView web = Kiosk.web(activity);
        // request makes an HTTP call for the page and answers later by evaluating
        // window.__camaLocal(id, status, body) in the WebView, with the body passed as an escaped
        // JSON string.
        bridge.request("r1", "GET", HUB + "/ping", null, "", 3000);
        assertTrue(answer(web, "r1").startsWith("window.__camaLocal&&window.__camaLocal(\"r1\",200,\"{\\\"ok\\\":true"));
        // The lowercase method is accepted, and this is the first order of the day, so it gets
        // number 501.
        bridge.request("r2", "post", HUB + "/orders", order("q" + day, day).toString(), KEY, 3000);
        assertTrue(answer(web, "r2").contains("\\\"number\\\":501"));
        bridge.request("r3", "GET", HUB + "/orders", null, "bad", 3000);
        assertEquals("window.__camaLocal&&window.__camaLocal(\"r3\",403,\"{\\\"error\\\":\\\"key\\\"}\")", answer(web, "r3"));
        // only plain http to loopback or private addresses leaves the app; 10.hub.test names loopback
        String[] refused = {"https://127.0.0.1:8787/ping", "http://example.com/", "http://172.32.0.1/",
            "http://10.hub.test:8787/ping"};
        for (int i = 0; i < refused.length; i++) {
            bridge.request("x" + i, "GET", refused[i], null, KEY, 3000);
            // Each refused call answers with status 0 and an empty body.
            assertEquals(refused[i], "window.__camaLocal&&window.__camaLocal(\"x" + i + "\",0,\"\")", answer(web, "x" + i));
        }
    }

    /** Waits for the script the bridge runs in the page for request id. */
    private static String answer(WebView web, String id) throws Exception {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
        // round because the answer script is run there.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Only the last evaluated script is visible, so it must carry this id as its first
            // argument, followed by a comma.
            if (js != null && js.contains("(\"" + id + "\",")) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + id);
    }

    /**
     * A minimal order the hub accepts: an id, a day key and one item of quantity 1.
     */
    static JSONObject order(String id, String dayKey) throws Exception {
        return new JSONObject().put("id", id).put("dayKey", dayKey)
            .put("items", new JSONArray().put(new JSONObject().put("name", "Ciorbă").put("qty", 1)));
    }

    static String[] get(String path, String key) throws Exception {
        return call("GET", path, null, key);
    }

    static String[] post(String path, JSONObject body, String key) throws Exception {
        return call("POST", path, body.toString(), key);
    }

    /** Plain HTTP to the hub: {status, body}. */
    static String[] call(String method, String path, String body, String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HUB + path).openConnection();
        c.setRequestMethod(method);
        // The key header is sent only when given, so null exercises the keyless path.
        if (key != null) c.setRequestProperty("X-Cama-Key", key);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // stream is read for those.
        byte[] reply = (code >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes();
        return new String[]{String.valueOf(code), new String(reply, StandardCharsets.UTF_8)};
    }
}
