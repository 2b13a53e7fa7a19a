package com.velrilio.wilson_app.bitone;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;

        public static int ic_launcher_background = 2130837509;

        public static int purple_200 = 2130837512;

        public static int purple_500 = 2130837513;

        public static int purple_700 = 2130837514;

        public static int teal_200 = 2130837515;

        public static int teal_700 = 2130837516;

        public static int white = 2130837517;
    }
    public static final class id {
        private id() {}

        public static int webView = 2131034187;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131165184;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;

        public static int ic_launcher_round = 2131230722;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131296256;

        public static int exit_text = 2131296264;

        public static int line_link = 2131296265;

        public static int permissions = 2131296266;

        public static int telegram_link = 2131296268;

        public static int whats_app_link = 2131296269;
    }
    public static final class style {
        private style() {}

        public static int Theme_Wilsonapp = 2131361797;
    }
    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
    }
}
