package lv.sybevex.poleinspection;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int harica_dv_tls_rsa = 2131623936;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886081;
        public static int update_file_paths = 2131886082;

        private xml() {
        }
    }
}
