package org.renvatec.webapp;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int black2 = 0x7f050022;
        public static int renvatec_bg = 0x7f05006a;
        public static int renvatec_card_stroke = 0x7f05006b;
        public static int renvatec_green = 0x7f05006c;
        public static int renvatec_green2 = 0x7f05006d;
        public static int renvatec_green_light = 0x7f05006e;
        public static int renvatec_ser_obwod = 0x7f05006f;
        public static int renvatec_subtext = 0x7f050070;
        public static int renvatec_text = 0x7f050071;
        public static int ic_launcher_background = 0x7f050074;
        public static int white = 0x7f0503c6;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int logo = 0x7f0700b3;
        public static int logo1 = 0x7f0700b4;
        public static int logo3 = 0x7f0700b5;
    }
    public static final class id {
        private id() {}
        public static int btnAllow = 0x7f08006b;
        public static int btnInstall = 0x7f08006c;
        public static int btnSkip = 0x7f08006d;
        public static int diagText = 0x7f0800a2;
        public static int header = 0x7f0800df;
        public static int headerLogo = 0x7f0800e0;
        public static int progress = 0x7f08017c;
        public static int progressBar = 0x7f08017d;
        public static int progressText = 0x7f08017e;
        public static int root = 0x7f08018b;
        public static int splashCard = 0x7f0801b6;
        public static int splashHint = 0x7f0801b7;
        public static int splashProgress = 0x7f0801b8;
        public static int splashStatus = 0x7f0801b9;
        public static int splashTitle = 0x7f0801ba;
        public static int step1Number = 0x7f0801cc;
        public static int step1Text = 0x7f0801cd;
        public static int step2Number = 0x7f0801ce;
        public static int step2Text = 0x7f0801cf;
        public static int step3Number = 0x7f0801d0;
        public static int step3Text = 0x7f0801d1;
        public static int swipeRefresh = 0x7f0801d7;
        public static int topSpacer = 0x7f0801ff;
        public static int updateHint = 0x7f080211;
        public static int updateProgress = 0x7f080212;
        public static int updateStatus = 0x7f080213;
        public static int updateTitle = 0x7f080214;
        public static int webView = 0x7f080222;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
        public static int activity_update_diagnostics = 0x7f0b001e;
        public static int activity_update_install = 0x7f0b001f;
        public static int dialog_download_progress = 0x7f0b0030;
    }
    public static final class menu {
        private menu() {}
        public static int main_menu = 0x7f0d0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
        public static int gcm_defaultSenderId = 0x7f110046;
        public static int google_api_key = 0x7f110047;
        public static int google_app_id = 0x7f110048;
        public static int google_crash_reporting_api_key = 0x7f110049;
        public static int google_storage_bucket = 0x7f11004a;
        public static int project_id = 0x7f1100be;
    }
    public static final class style {
        private style() {}
        public static int Base_Theme_Renvatec = 0x7f120058;
        public static int ShapeAppearanceOverlay = 0x7f1201a7;
        public static int ShapeAppearanceOverlay_Material3 = 0x7f1201a8;
        public static int ShapeAppearanceOverlay_Material3_Corner = 0x7f1201ab;
        public static int ShapeAppearanceOverlay_Material3_Corner_ExtraLarge = 0x7f1201ad;
        public static int ShapeAppearanceOverlay_Material3_Corner_Medium = 0x7f1201af;
        public static int Theme_Renvatec = 0x7f120271;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
        public static int network_security_config = 0x7f140007;
    }
}
