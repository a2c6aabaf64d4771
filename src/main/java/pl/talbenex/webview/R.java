package pl.talbenex.webview;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 2131165351;
        public static int logo_white = 2131165362;
        public static int splash_background = 2131165435;
        public static int splash_icon_transparent = 2131165436;

        private drawable() {
        }
    }

    public static final class id {
        public static int webView = 2131231180;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int external_browser_error = 2131755077;
        public static int file_picker_error = 2131755084;
        public static int gcm_defaultSenderId = 2131755085;
        public static int google_api_key = 2131755086;
        public static int google_app_id = 2131755087;
        public static int google_crash_reporting_api_key = 2131755088;
        public static int google_storage_bucket = 2131755089;
        public static int permission_denied_error = 2131755198;
        public static int project_id = 2131755199;
        public static int push_channel_description = 2131755200;
        public static int push_channel_name = 2131755201;
        public static int push_default_title = 2131755202;
        public static int webview_title = 2131755210;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TalbeNexLaunch = 2131821096;
        public static int Theme_TalbeNexWebView = 2131821097;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {
        }
    }

    private R() {
    }
}
