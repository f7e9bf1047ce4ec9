package digital.cama.kiosk;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }
    public static final class raw {
        private raw() {}
        public static int clopotel = 0x7f020000;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f010001;
        public static int banner = 0x7f010000;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f040000;
    }
}
