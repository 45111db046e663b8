package cn.velsanix.planner;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f080004;
        public static int capture_service = 0x7f08000c;
        public static int alerts = 0x7f080000;

        private string() {
        }
    }

    public static final class xml {
        public static int backup = 0x7f0b0000;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {
        }
    }
}
