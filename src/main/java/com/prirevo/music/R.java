package com.prirevo.music;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app_icon = 0x7f040000;
        public static int ic_stat_music = 0x7f040007;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        private string() {}
    }

    public static final class color {
        public static int accent = 0x7f020000;
        public static int window_bg = 0x7f02000c;
        private color() {}
    }

    public static final class style {
        public static int Theme_PrireVo = 0x7f09000f;
        private style() {}
    }
}
