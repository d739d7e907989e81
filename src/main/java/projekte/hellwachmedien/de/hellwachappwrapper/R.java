package projekte.hellwachmedien.de.hellwachappwrapper;

/**
 * Eigene R Klasse mit den Ressourcen-IDs.
 */
public final class R {

    private R() {

    }

    public static final class anim {

        private anim() {

        }

        public static int trans_left_in = 2130772000;

        public static int trans_left_out = 2130772001;

        public static int trans_right_in = 2130772002;

        public static int trans_right_out = 2130772003;

    }

    public static final class dimen {

        private dimen() {

        }

        public static int activity_horizontal_margin = 2131099730;

        public static int activity_vertical_margin = 2131099731;

        public static int shadow_width = 2131100070;

        public static int slidingmenu_offset = 2131100071;

    }

    public static final class drawable {

        private drawable() {

        }

        public static int ic_launcher_icon = 2131165310;

        public static int shadow = 2131165348;

    }

    public static final class id {

        private id() {

        }

        public static int loading_webview = 2131230956;

        public static int ptr_layout = 2131231050;

        public static int pull_to_refresh_listview = 2131231051;

        public static int slide_menu_webview = 2131231093;

        public static int swipe_container = 2131231122;

    }

    public static final class layout {

        private layout() {

        }

        public static int activity_main = 2131427356;

        public static int loading_main = 2131427380;

        public static int sliding_menu = 2131427442;

    }

    public static final class menu {

        private menu() {

        }

        public static int main = 2131492866;

    }

    public static final class mipmap {

        private mipmap() {

        }

        public static int ic_launcher = 2131558400;

    }

    public static final class string {

        private string() {

        }

        public static int SchuleID = 2131755008;

        public static int action_settings = 2131755036;

        public static int app_name = 2131755038;

        public static int calendar = 2131755043;

        public static int community_download = 2131755073;

        public static int default_web_client_id = 2131755075;

        public static int error = 2131755077;

        public static int external_storage_missing = 2131755080;

        public static int facebook_app_id = 2131755083;

        public static int file_chooser = 2131755088;

        public static int firebase_database_url = 2131755089;

        public static int gcm_defaultSenderId = 2131755090;

        public static int google_api_key = 2131755091;

        public static int google_app_id = 2131755092;

        public static int google_crash_reporting_api_key = 2131755093;

        public static int google_storage_bucket = 2131755094;

        public static int pdf_error = 2131755167;

        public static int pdf_load = 2131755168;

        public static int pdf_no_app = 2131755169;

        public static int pdf_show = 2131755170;

        public static int please_wait = 2131755171;

        public static int project = 2131755172;

        public static int project_id = 2131755173;

        public static int push_messages = 2131755174;

        public static int sync = 2131755177;

        public static int teilen = 2131755178;

    }

    public static final class style {

        private style() {

        }

        public static int AppBaseTheme = 2131820552;

        public static int AppBaseThemeBlack = 2131820553;

        public static int AppTheme = 2131820554;

        public static int AppThemeBlack = 2131820555;

    }

    public static final class xml {

        private xml() {

        }

        public static int file_provider_paths = 2131951616;

        public static int preference = 2131951618;

    }
}
