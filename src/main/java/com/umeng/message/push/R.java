package com.umeng.message.push;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int upush_notification_content_layout = 2131297286;
        public static final int upush_notification_top_layout = 2131297292;
        public static final int upush_notification_app_name = 2131297283;
        public static final int upush_notification_banner = 2131297284;
        public static final int upush_notification_content = 2131297285;
        public static final int upush_notification_date = 2131297287;
        public static final int upush_notification_large_iv = 2131297288;
        public static final int upush_notification_shade_iv = 2131297289;
        public static final int upush_notification_small_icon = 2131297290;
        public static final int upush_notification_title = 2131297291;
    }

    public static final class layout {
        private layout() {}

        public static final int upush_notification_banner_layout = 2131493139;
        public static final int upush_notification_shade_layout = 2131493140;
    }

    public static final class color {
        private color() {}

        public static final int upush_notification_content_color = 2131100148;
        public static final int upush_notification_title_color = 2131100149;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131820653;
    }
}
