/*
 * Checks receipt printing on a device where the printer service package is installed before the
 * app starts. Printed receipts are written as image files into a printer folder under the first
 * app's files directory. Tests therefore compare the folder listing before and after a print to
 * count new receipts. The tests cover the status report, a receipt mixing text, line, row and feed
 * entries, the clamping of copies to between one and three, and the rejection of malformed input.
 */
package digital.cama.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {
    /** The printer is bound once a process, from the first app: its paper lies there. */
    private static File paper;
    private LocalBridge bridge;

    /** A Sunmi device: its printer service is installed before the app starts. */
    @Before public void launchOnSunmi() {
        PackageInfo service = new PackageInfo();
        // With a package of this name installed, canPrint reports true.
        service.packageName = "woyou.aidlservice.jidou";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        MainActivity a = Kiosk.launch().get();
        // The folder is kept from the first launch only, because the printer is bound once per
        // process.
        if (paper == null) paper = new File(a.getFilesDir(), "printer");
        bridge = Kiosk.bridge(a);
    }

    @Test public void printsReceiptCopies() throws Exception {
        assertTrue(bridge.canPrint());
        JSONObject status = new JSONObject(bridge.printerStatus());
        assertTrue(status.getBoolean("ok"));
        assertTrue(status.getBoolean("servicePresent"));
        JSONArray lines = new JSONArray()
            .put(new JSONObject().put("t", "text").put("text", "Cama · Bon").put("size", "xl").put("bold", true).put("align", "c"))
            .put(new JSONObject().put("t", "line"))
            .put(new JSONObject().put("t", "row").put("left", "2 × Ciorbă de burtă").put("right", "38,00 lei"))
            .put(new JSONObject().put("t", "feed").put("n", 3))
            .put(new JSONObject().put("t", "text").put("text", "Mulțumim!").put("size", "s").put("align", "r"));
        List<String> before = printed();
        assertTrue(bridge.print(new JSONObject().put("lines", lines).put("copies", 2).toString()));
        List<String> out = printed();
        // Removing the files that were already there leaves only this call's output, whatever
        // order the tests ran in.
        out.removeAll(before);
        assertEquals(2, out.size());
        BufferedImage receipt = ImageIO.read(new File(paper, out.get(0)));
        // The rendered receipt image is 384 pixels wide.
        assertEquals(384, receipt.getWidth());
        assertTrue(receipt.getHeight() > 72 + 14 + 36);
    }

    @Test public void copiesAreClampedToOneToThree() throws Exception {
        // Asking for 0 copies prints one and asking for 10 prints three; an empty lines array
        // still prints.
        assertEquals(1, copies(0));
        assertEquals(3, copies(10));
        // Input that is not JSON makes print return false.
        assertFalse(bridge.print("not json"));
    }

    private int copies(int asked) throws Exception {
        int before = printed().size();
        assertTrue(bridge.print(new JSONObject().put("copies", asked).put("lines", new JSONArray()).toString()));
        return printed().size() - before;
    }

    private static List<String> printed() {
        String[] names = paper.list();
        // File.list returns null when the folder does not exist yet, for example before the first
        // print.
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }
}
