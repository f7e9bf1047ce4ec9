package digital.cama.kiosk;

/**
 * Constantele build-ului pentru rolul de contor.
 */
public final class BuildConfig {
    public static final String ROLE = "counter";
    public static final String BASE_URL = "https://cama-kiosk.web.app";
    public static final String APPLICATION_ID = "digital.cama.kiosk.counter";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "counter";
    public static final int VERSION_CODE = 214;
    public static final String VERSION_NAME = "1.0.214";
    public static final boolean DEBUG = false;
}
