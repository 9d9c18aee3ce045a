package com.huawei.hms.mlsdk.dsc;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int emui_color_gray_1 = 0x7f0600b5;

        public static final int emui_color_gray_10 = 0x7f0600b6;

        public static final int emui_color_gray_7 = 0x7f0600b7;

        private color() {
        }
    }

    public static final class id {

        public static final int content_layout = 0x7f0900ce;

        public static final int divider = 0x7f0900f5;

        public static final int enable_service_text = 0x7f090113;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_endisable_service = 0x7f0c0024;

        private layout() {
        }
    }

    public static final class string {

        public static final int app_name = 0x7f11006d;

        public static final int hms_bindfaildlg_message = 0x7f1104de;

        public static final int hms_bindfaildlg_title = 0x7f1104df;

        public static final int hms_confirm = 0x7f1104e0;

        private string() {
        }
    }
}
