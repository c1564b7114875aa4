package com.galtetia.hungarian;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034237;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;
        public static int splash = 2131165454;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755076;
        public static int default_web_client_id = 2131755078;
        public static int gcm_defaultSenderId = 2131755180;
        public static int google_api_key = 2131755181;
        public static int google_app_id = 2131755182;
        public static int google_crash_reporting_api_key = 2131755183;
        public static int google_storage_bucket = 2131755184;
        public static int package_name = 2131755310;
        public static int project_id = 2131755357;
        public static int title_activity_main = 2131755378;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951618;
        public static int file_paths = 2131951620;
    }
}
