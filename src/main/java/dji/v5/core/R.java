package dji.v5.core;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int indoorpointing_canpass = 2131165337;
        public static int lut = 2131165338;
        public static int lut_dlog_m = 2131165339;

        private drawable() {
        }
    }

    public static final class id {
        public static int bt_close = 2131230808;
        public static int webview = 2131231169;

        private id() {
        }
    }

    public static final class layout {
        public static int dji_dialog_login = 2131427372;

        private layout() {
        }
    }

    public static final class raw {
        public static int hms2sdkcode = 2131623937;
        public static int iframe_1280x720_p4 = 2131623938;
        public static int iframe_1440x1088_wm620 = 2131623939;
        public static int iframe_1632x1080_wm620 = 2131623940;
        public static int iframe_1920x1024_wm620 = 2131623941;
        public static int iframe_1920x1088_wm620 = 2131623942;
        public static int iframe_1920x800_wm620 = 2131623943;
        public static int iframe_p4p_1344x720 = 2131623944;
        public static int iframe_p4p_720_16x9 = 2131623945;
        public static int iframe_p4p_720_3x2 = 2131623946;
        public static int iframe_p4p_720_4x3 = 2131623947;
        public static int out_mock = 2131623948;
        public static int overexposure = 2131623949;

        private raw() {
        }
    }

    public static final class xml {
        public static int accessory_filter = 2131886080;

        private xml() {
        }
    }
}
