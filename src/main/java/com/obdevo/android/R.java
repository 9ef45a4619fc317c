package com.obdevo.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int appwidget_bg_pressed=0x7f020000;
        public static final int appwidget_dark_bg=0x7f020001;
        public static final int appwidget_dark_bg_clickable=0x7f020002;
        public static final int appwidget_dark_bg_focused=0x7f020003;
        public static final int bar=0x7f020004;
        public static final int camera=0x7f020005;
        public static final int cameraoff=0x7f020006;
        public static final int cameraon=0x7f020007;
        public static final int course=0x7f020008;
        public static final int events=0x7f020009;
        public static final int handicap=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int iconbackground=0x7f02000c;
        public static final int icongradient=0x7f02000d;
        public static final int idcard=0x7f02000e;
        public static final int news=0x7f02000f;
        public static final int radio=0x7f020010;
        public static final int radiocenter=0x7f020011;
        public static final int radiocenteroff=0x7f020012;
        public static final int radiocenteron=0x7f020013;
        public static final int radioleft=0x7f020014;
        public static final int radioleftoff=0x7f020015;
        public static final int radiolefton=0x7f020016;
        public static final int radiooff=0x7f020017;
        public static final int radioon=0x7f020018;
        public static final int radioright=0x7f020019;
        public static final int radiorightoff=0x7f02001a;
        public static final int radiorighton=0x7f02001b;
        public static final int rankings=0x7f02001c;
        public static final int rotatelock=0x7f02001d;
        public static final int rotatelockoff=0x7f02001e;
        public static final int rotatelockon=0x7f02001f;
        public static final int scorecard=0x7f020020;
        public static final int splash=0x7f020021;
        public static final int teetime=0x7f020022;
        public static final int toolbar=0x7f020023;
        public static final int trophy=0x7f020024;
        public static final int uploaded=0x7f020025;
        public static final int uploadfail=0x7f020026;
        public static final int uploading=0x7f020027;
        public static final int widget_preview_dark=0x7f020028;
        public static final int widget_preview_light=0x7f020029;
    }
    public static final class layout {
        public static final int leaderboard=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class xml {
        public static final int leaderboard=0x7f040000;
    }
    public static final class id {
        public static final int leaderboard=0x7f090000;
        public static final int switcher=0x7f090001;
        public static final int title=0x7f090002;
        public static final int home=0x7f090003;
        public static final int toolbar=0x7f090004;
        public static final int webswitcher=0x7f090005;
        public static final int webview=0x7f090006;
        public static final int segments=0x7f090007;
        public static final int camera=0x7f090008;
        public static final int lockrotate=0x7f090009;
        public static final int splashscreen=0x7f09000a;
        public static final int externaltitle=0x7f09000b;
        public static final int externalcancel=0x7f09000c;
        public static final int externalprogress=0x7f09000d;
        public static final int externalwebview=0x7f09000e;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int CookieDomain=0x7f070001;
        public static final int ObdeVoAppHomeUrl=0x7f070002;
        public static final int dbPath=0x7f070003;
        public static final int leaderboard=0x7f070004;
        public static final int uploadOngoing=0x7f070005;
        public static final int uploadSuccess=0x7f070006;
        public static final int uploadFailed=0x7f070007;
    }
    public static final class dimen {
        public static final int leaderboard_height=0x7f060000;
        public static final int leaderboard_height_inner=0x7f060001;
        public static final int leaderboard_margin=0x7f060002;
        public static final int leaderboard_width=0x7f060003;
        public static final int leaderboard_width_inner=0x7f060004;
    }
    public static final class raw {
        public static final int error=0x7f050000;
    }
    public static final class style {
        public static final int iconstyle=0x7f080000;
        public static final int radiostyle=0x7f080001;
    }
}
