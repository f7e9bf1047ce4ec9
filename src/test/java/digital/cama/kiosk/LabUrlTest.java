/*
 * Checks that a URL set through the debug.cama.lab.url property replaces the page MainActivity
 * loads. It also checks that the lab URL's host and port then count as the app's own for
 * navigation inside the WebView. The test fakes the property with a file under target/props, which
 * it writes first and deletes afterwards.
 */
package digital.cama.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own class: the app reads debug.cama.lab.url once a process (src/test/bin/getprop). */
@RunWith(RobolectricTestRunner.class)
public class LabUrlTest {

    @Test public void labUrlWinsWhenSet() throws Exception {
        File prop = new File("target/props/debug.cama.lab.url");
        prop.getParentFile().mkdirs();
        // The value is written with a trailing newline, and the loaded URL is expected without it.
        Files.write(prop.toPath(), "http://lab.test:5000/?app=counter\n".getBytes(StandardCharsets.UTF_8));
        try {
            WebView web = Kiosk.web(Kiosk.launch().get());
            assertEquals("http://lab.test:5000/?app=counter", shadowOf(web).getLastLoadedUrl());
            WebViewClient client = shadowOf(web).getWebViewClient();
            // false means the WebView keeps the navigation: the path differs, but the host and
            // port match the lab URL.
            assertFalse(client.shouldOverrideUrlLoading(web, MainActivityTest.request("http://lab.test:5000/x", true)));
            assertTrue(client.shouldOverrideUrlLoading(web, MainActivityTest.request("http://other.test/", true)));
        } finally {
            // Deleting the file in finally means a failed assert does not leave the property set
            // for later runs.
            prop.delete();
        }
    }
}
