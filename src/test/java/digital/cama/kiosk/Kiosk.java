package digital.cama.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as Android does and finds what MainActivity put on screen. */
final class Kiosk {
    private Kiosk() {}

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The full-screen layer: the WebView, then the offline text above it. */
    static ViewGroup layer(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity a) {
        return (WebView) layer(a).getChildAt(0);
    }

    /** The object the page reaches as window.CamaLocal. */
    static LocalBridge bridge(Activity a) {
        return (LocalBridge) shadowOf(web(a)).getJavascriptInterface("CamaLocal");
    }
}
