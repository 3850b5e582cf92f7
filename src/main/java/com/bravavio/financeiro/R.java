package com.bravavio.financeiro;

public final class R {

    private R() {
    }

    public static final class color {
        public static int widget_background = 0x7f020011;
        public static int widget_danger = 0x7f020012;
        public static int widget_green = 0x7f020013;
        public static int widget_muted = 0x7f020014;
        public static int widget_text = 0x7f020015;
        public static int widget_track = 0x7f020016;

        private color() {
        }
    }

    public static final class dimen {
        public static int widget_radius = 0x7f030016;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int brand_icon = 0x7f040000;
        public static int ic_google = 0x7f04001c;
        public static int ic_notice = 0x7f04001d;
        public static int ic_settings = 0x7f04001e;
        public static int ic_widget_eye = 0x7f04001f;
        public static int ic_widget_eye_off = 0x7f040020;
        public static int ic_widget_refresh = 0x7f040021;
        public static int merchant_chatgpt = 0x7f040022;
        public static int merchant_googleone = 0x7f040023;
        public static int merchant_spotify = 0x7f040024;
        public static int merchant_youtube = 0x7f040025;
        public static int widget_background = 0x7f040033;
        public static int widget_preview = 0x7f040034;
        public static int widget_progress = 0x7f040035;
        public static int wordmark = 0x7f040036;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_amount = 0x7f050056;
        public static int widget_budget = 0x7f050057;
        public static int widget_month = 0x7f050058;
        public static int widget_progress = 0x7f050059;
        public static int widget_refresh = 0x7f05005a;
        public static int widget_root = 0x7f05005b;
        public static int widget_status = 0x7f05005c;
        public static int widget_updated = 0x7f05005d;
        public static int widget_visibility = 0x7f05005e;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_balance = 0x7f070009;
        public static int widget_balance_compact = 0x7f07000a;
        public static int widget_balance_preview = 0x7f07000b;

        private layout() {
        }
    }

    public static final class string {
        public static int widget_description = 0x7f09001b;
        public static int widget_name = 0x7f09001c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        public static int AppThemeBase = 0x7f0a0001;
        public static int AppThemeDark = 0x7f0a0002;
        public static int AppThemeDarkBase = 0x7f0a0003;

        private style() {
        }
    }

    public static final class xml {
        public static int balance_widget = 0x7f0c0000;

        private xml() {
        }
    }
}
