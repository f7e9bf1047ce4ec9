package digital.cama.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its Android host, and prints what it shows (README):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        MainActivity a = Kiosk.launch().get();
        WebView web = Kiosk.web(a);
        System.out.println("MainActivity loaded " + shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent " + web.getSettings().getUserAgentString());
        System.out.println("CamaLocal.info() = " + Kiosk.bridge(a).info());
        System.out.println("CamaLocal.printerStatus() = " + Kiosk.bridge(a).printerStatus());
    }
}
