package com.lorvivan.bugsreport;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.*/
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02005d;
    }
    public static final class id {
        public static final int menu_settings=0x7f0600a9;
    }
    public static final class layout {
        public static final int activity_main=0x7f030012;
    }
    public static final class menu {
        public static final int activity_main=0x7f0e0000;
    }
    public static final class string {
        public static final int app_name=0x7f080034;
        public static final int hello_world=0x7f080040;
        public static final int menu_settings=0x7f080041;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f07001a;
        public static final int AppTheme=0x7f07001b;
    }
}
