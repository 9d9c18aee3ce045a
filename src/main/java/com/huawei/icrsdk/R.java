package com.huawei.icrsdk;

/**
 * Define the id for each attribute.
 *
 */
public final class R {
    private R() {
    }

    /**
     * Color
     */
    public static final class color {
        public static final int emui_color_gray_1 = 0x7f0600b5;
        public static final int emui_color_gray_10 = 0x7f0600b6;
        public static final int emui_color_gray_7 = 0x7f0600b7;

        private color() {
        }
    }

    /**
     * ID
     */
    public static final class id {
        public static final int enable_service_text = 0x7f090113;
        public static final int mlkit_camera_auto_focus = 0x7f090231;
        public static final int mlkit_camera_ha_quit = 0x7f090232;
        public static final int mlkit_camera_picture_ha_begin = 0x7f090233;
        public static final int mlkit_camera_picture_ha_end = 0x7f090234;
        public static final int mlkit_camera_preview_ha_begin = 0x7f090235;
        public static final int mlkit_camera_preview_ha_end = 0x7f090236;

        private id() {
        }
    }

    /**
     * Layout
     */
    public static final class layout {
        public static final int activity_endisable_service = 0x7f0c0024;

        private layout() {
        }
    }

    /**
     * String
     */
    public static final class string {
        public static final int hms_apk_not_installed_hints = 0x7f1104dd;
        public static final int hms_bindfaildlg_message = 0x7f1104de;
        public static final int hms_bindfaildlg_title = 0x7f1104df;
        public static final int hms_confirm = 0x7f1104e0;
        public static final int hms_is_spoof = 0x7f1104e1;
        public static final int hms_spoof_hints = 0x7f1104e3;

        private string() {
        }
    }

    /**
     * Style
     */
    public static final class style {
        public static final int Base_Translucent = 0x7f1200e6;

        private style() {
        }
    }
}
