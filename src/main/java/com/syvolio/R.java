package com.syvolio;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int button_cancel=0x7f070003;
        public static final int button_capture=0x7f070002;
        public static final int camera_preview=0x7f070000;
        public static final int linearLayout1=0x7f070001;
        public static final int menu_settings=0x7f070005;
        public static final int sdcard=0x7f070004;
    }
    public static final class layout {
        public static final int foregroundcameraplugin=0x7f030000;
        public static final int gallery=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int lblCancelar=0x7f050001;
        public static final int lblCapturar=0x7f050002;
        public static final int menu_settings=0x7f050003;
        public static final int title_activity_main=0x7f050004;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
