package com.telvovik.cashier;

public final class R {
    private R() {}

    public static final class color {
        private color() {}


        public static int cdv_splashscreen_background = 2131099689;
    }

    public static final class drawable {
        private drawable() {}


        public static int ic_action_next_item = 2131230810;
        public static int ic_action_previous_item = 2131230811;
        public static int ic_action_remove = 2131230812;
        public static int ic_cdv_splashscreen = 2131230813;
        public static int loadicon = 2131230816;
        public static int sse_service_icon = 2131230830;
    }

    public static final class mipmap {
        private mipmap() {}


        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int sse_service_icon = 2131623939;
    }

    public static final class string {
        private string() {}


        public static int activity_name = 2131755035;
        public static int app_name = 2131755037;
        public static int launcher_name = 2131755076;
    }

    public static final class style {
        private style() {}


        public static int Theme_App_SplashScreen = 2131820803;
    }

    public static final class xml {
        private xml() {}


        public static int apkupdater_paths = 2131951616;
        public static int cdv_core_file_provider_paths = 2131951617;
        public static int config = 2131951618;
        public static int device_admin = 2131951619;
    }
}
