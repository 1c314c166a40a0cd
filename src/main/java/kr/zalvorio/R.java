package kr.zalvorio;

public final class R {
    private R() {}
    public static final class drawable {
        public static int kobe = 2131230846;
        public static int kobe_splash_meriken = 2131230847;

        private drawable() {}
    }
    public static final class string {
        public static int default_web_client_id = 2131623994;
        public static int gcm_defaultSenderId = 2131624005;
        public static int google_api_key = 2131624009;
        public static int google_app_id = 2131624010;
        public static int google_crash_reporting_api_key = 2131624011;
        public static int google_storage_bucket = 2131624012;
        public static int project_id = 2131624013;

        private string() {}
    }
}
