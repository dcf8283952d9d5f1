package com.alvotro.tabletv3;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int hr_strap = 2130968576;
        public static int logo_bf = 2130968583;
    }

    public static final class style {
        private style() {}
        public static int Theme_TabletV3 = 2131296261;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131427328;
        public static int network_security_config = 2131427329;
    }
}
