package com.huawei.hms.mlsdk.fr;

public final class R {
    private R() {
    }

    public static final class array {

        public static final int huawei_module_network_services = 0x7f030001;

        private array() {
        }
    }

    public static final class color {

        public static final int emui_color_gray_1 = 0x7f0600b5;

        public static final int emui_color_gray_10 = 0x7f0600b6;

        public static final int emui_color_gray_7 = 0x7f0600b7;

        private color() {
        }
    }

    public static final class id {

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

        public static final int hms_apk_not_installed_hints = 0x7f1104dd;

        public static final int hms_bindfaildlg_message = 0x7f1104de;

        public static final int hms_bindfaildlg_title = 0x7f1104df;

        public static final int hms_confirm = 0x7f1104e0;

        public static final int hms_is_spoof = 0x7f1104e1;

        public static final int hms_spoof_hints = 0x7f1104e3;

        public static final int networkkit_httpdns_domain = 0x7f11063e;

        public static final int spec_ip_0 = 0x7f110857;

        public static final int spec_ip_1 = 0x7f110858;

        public static final int spec_ip_2 = 0x7f110859;

        private string() {
        }
    }

    public static final class style {

        public static final int Base_Translucent = 0x7f1200e6;

        private style() {
        }
    }
}
