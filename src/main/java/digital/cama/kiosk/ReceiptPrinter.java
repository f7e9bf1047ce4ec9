/*
 * Prints receipts on a built-in thermal printer through the Sunmi printer service. One shared
 * instance binds to the service when it is created. The bind callback sets or clears the service
 * field, and available() binds again once no service has arrived for more than five seconds.
 * print() parses a JSON object holding a lines array and a copies count, renders every line into
 * one white bitmap 384 pixels wide with render(), and sends that bitmap once per copy. status()
 * returns the bind state and diagnostics as a JSON string.
 */
package digital.cama.kiosk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imprimă bonurile DIRECT pe imprimanta termică built-in a chioșcului, prin SDK-ul
 * de servicii Sunmi.
 *
 *  - La primul apel face bind la serviciul imprimantei; dacă SDK-ul lipsește pe
 *    dispozitiv, eroarea e reținută și afișată în status.
 *  - Rendează bonul (JSON cu o listă de rânduri) într-un bitmap de 384px cu
 *    canvas-ul Android, ca diacriticele să apară corect.
 *  - Status detaliat (bind error, prezență serviciu, pachete de imprimare instalate)
 *    prin status().
 */
final class ReceiptPrinter {

    private static final String TAG = "CamaPrint";
    /**
     * Bitmap width in pixels; every layout width and the dashed rule are derived from it.
     */
    private static final int WIDTH = 384;          // px
    /**
     * Margin in pixels on all four sides, also added below every text block.
     */
    private static final int PAD = 4;

    private static ReceiptPrinter instance;

    // bindService e async; câmpurile sunt citite din alte threaduri — volatile e suficient
    private volatile SunmiPrinterService service;
    private volatile String lastError = "";
    private volatile boolean bindOk = false;
    /**
     * Time of the last bind attempt in epoch milliseconds; available() uses it to space out
     * retries.
     */
    private volatile long lastBind = 0;
    private final Context ctx;

    private ReceiptPrinter(Context ctx) {
        this.ctx = ctx;
        bind();
    }

    synchronized static ReceiptPrinter get(Context ctx) {
        // Keeps the application context, so the held context is not tied to the caller's activity.
        if (instance == null) instance = new ReceiptPrinter(ctx.getApplicationContext());
        return instance;
    }

    private void bind() {
        // Recorded before the attempt, so a bind that throws still delays the next retry by five
        // seconds.
        lastBind = System.currentTimeMillis();
        try {
            // bindOk only says whether the bind request was accepted; the service itself arrives
            // later through onConnected.
            bindOk = InnerPrinterManager.getInstance().bindService(ctx, new InnerPrinterCallback() {
                @Override protected void onConnected(SunmiPrinterService s) {
                    service = s;
                    Log.i(TAG, "imprimanta Sunmi conectată");
                }
                @Override protected void onDisconnected() { service = null; }
            });
        } catch (Throwable t) {
            bindOk = false;
            lastError = String.valueOf(t);
            Log.i(TAG, "fără imprimantă Sunmi: " + t); // SDK-ul Sunmi lipsește pe acest dispozitiv
        }
    }

    boolean available() {
        // Example: the last bind was at t=0 and no service has arrived. A call at t=3000 just
        // returns false. A call at t=6000 starts a new bind but still returns false, because
        // binding completes asynchronously.
        if (service == null && System.currentTimeMillis() - lastBind > 5000) bind(); // retry la ~5s
        return service != null;
    }

    private boolean servicePresent() {
        // Any lookup failure counts as absent.
        try { ctx.getPackageManager().getPackageInfo("woyou.aidlservice.jidou", 0); return true; }
        catch (Throwable t) { return false; }
    }

    /** Pachetele care ar putea fi imprimanta (diagnostic). */
    private String printPackages() {
        StringBuilder sb = new StringBuilder();
        try {
            // Matches on a substring of the lowercased package name and joins matches with ", "; a
            // failed enumeration returns whatever was collected so far.
            for (ApplicationInfo ai : ctx.getPackageManager().getInstalledApplications(0)) {
                String p = ai.packageName.toLowerCase();
                if (p.contains("print") || p.contains("woyou") || p.contains("sunmi")
                    || p.contains("receipt") || p.contains("reciept") || p.contains("pos")) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(ai.packageName);
                }
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    String status() {
        try {
            // Any JSON failure yields "{}" rather than a partial report.
            return new JSONObject()
                .put("ok", service != null)
                .put("servicePresent", servicePresent())
                .put("bindOk", bindOk)
                .put("error", lastError)
                .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                .put("printPkgs", printPackages())
                .put("app", BuildConfig.VERSION_NAME)
                .toString();
        } catch (Exception e) { return "{}"; }
    }

    boolean print(String json) {
        // The volatile field is read once, so a concurrent disconnect cannot null it between the
        // check and the calls below.
        SunmiPrinterService s = service;
        if (s == null) return false;
        try {
            JSONObject o = new JSONObject(json);
            JSONArray lines = o.optJSONArray("lines");
            // Copies are clamped to 1..3, so a request for 0 prints once and a request for 10
            // prints three times.
            int copies = Math.max(1, Math.min(3, o.optInt("copies", 1)));
            // A missing lines array renders a receipt made only of padding.
            Bitmap bmp = render(lines == null ? new JSONArray() : lines);
            for (int i = 0; i < copies; i++) {
                s.printerInit(null);
                s.setAlignment(1, null);             // 1 = centru (imaginea e rendată deja)
                s.printBitmap(bmp, null);
                s.lineWrap(4, null);                 // câteva rânduri de avans înainte de tăiere/smulgere
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "tipărire eșuată: " + t);
            return false;
        }
    }

    // ---------- rendare bon ----------

    private static TextPaint paint(String size, boolean bold) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        // Null maps to the default case; unknown codes and "m" both give 24px text.
        switch (size == null ? "" : size) {
            case "l":  p.setTextSize(34); break;
            case "xl": p.setTextSize(72); break;
            case "s":  p.setTextSize(19); break;
            default:   p.setTextSize(24); break;   // m
        }
        return p;
    }

    private static StaticLayout layout(String s, TextPaint p, int width, Layout.Alignment a) {
        // Width is forced to at least 1, so a zero or negative computed width still builds a
        // layout.
        return new StaticLayout(s == null ? "" : s, p, Math.max(1, width), a, 1f, 0f, false);
    }

    /**
     * One vertical slice of the receipt: a dashed rule, a left/right row, a single text block, or
     * blank feed space when neither layout is set.
     */
    private static final class Block {
        StaticLayout left;
        StaticLayout right;       // non-null pentru rândurile stânga/dreapta
        boolean rule;
        int height;
    }

    private static Bitmap render(JSONArray lines) {
        List<Block> blocks = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.optJSONObject(i);
            if (l == null) continue;
            String t = l.optString("t", "text");
            Block b = new Block();
            if ("line".equals(t)) {
                b.rule = true;
                b.height = 14;
            } else if ("feed".equals(t)) {
                // Adds n steps of 12px, with n below 1 counted as 1, so {"t":"feed","n":3} adds
                // 36px.
                b.height = 12 * Math.max(1, l.optInt("n", 1));
            } else if ("row".equals(t)) {
                TextPaint p = paint(l.optString("size", "m"), l.optBoolean("bold", false));
                String right = l.optString("right", "");
                // The right text is measured first and its column gets that width plus one pixel,
                // so it stays on one line; the left column takes what remains. Example: right text
                // 100px wide leaves 384 - 8 - 12 - 100 = 264px for the left column, and never less
                // than 40px.
                int rw = (int) Math.ceil(p.measureText(right));
                b.right = layout(right, p, rw + 1, Layout.Alignment.ALIGN_OPPOSITE);
                // 12px spațiu între coloana stângă și cea dreaptă
                b.left = layout(l.optString("left", ""), p, Math.max(40, WIDTH - PAD * 2 - 12 - rw),
                                Layout.Alignment.ALIGN_NORMAL);
                // A row is as tall as its taller column plus padding, so wrapped left text pushes
                // later blocks down.
                b.height = Math.max(b.left.getHeight(), b.right.getHeight()) + PAD;
            } else {
                TextPaint p = paint(l.optString("size", "m"), l.optBoolean("bold", false));
                String a = l.optString("align", "l");
                // "c" centres, "r" right-aligns, and anything else aligns left.
                Layout.Alignment al = "c".equals(a) ? Layout.Alignment.ALIGN_CENTER
                    : "r".equals(a) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                b.left = layout(l.optString("text", ""), p, WIDTH - PAD * 2, al);
                b.height = b.left.getHeight() + PAD;
            }
            blocks.add(b);
            total += b.height;
        }
        // Adds the top and bottom margins; the bitmap height is exactly the block heights plus
        // these.
        total += PAD * 2;
        Bitmap bmp = Bitmap.createBitmap(WIDTH, Math.max(1, total), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Filled white first, because a new ARGB bitmap starts transparent.
        c.drawColor(Color.WHITE);
        Paint rule = new Paint();
        rule.setColor(Color.BLACK);
        rule.setStrokeWidth(2f);
        int y = PAD;
        for (Block b : blocks) {
            if (b.rule) {
                // Draws 5px dashes every 10px at the vertical middle of the 14px rule block,
                // clipped at the right margin.
                float ry = y + b.height / 2f;
                for (int x = PAD; x < WIDTH - PAD; x += 10) c.drawLine(x, ry, Math.min(x + 5, WIDTH - PAD), ry, rule);
            } else if (b.right != null) {
                c.save(); c.translate(PAD, y); b.left.draw(c); c.restore();
                // Shifts the right layout so its right edge sits at WIDTH - PAD, which lines up
                // the right columns of all rows.
                c.save(); c.translate(WIDTH - PAD - b.right.getWidth(), y); b.right.draw(c); c.restore();
            } else if (b.left != null) {
                c.save(); c.translate(PAD, y); b.left.draw(c); c.restore();
            }
            // Advances by the same heights that were summed into total, so the last block ends PAD
            // above the bottom edge.
            y += b.height;
        }
        return bmp;
    }
}
