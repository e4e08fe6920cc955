package com.dc3.widgets;

public final class R {
    public static final class anim {
        public static final int fade_out=0x7f04000a;
    }
    public static final class color {
        public static final int translucent_background=0x7f07003d;
    }
    public static final class drawable {
        public static final int balloon_overlay_bg_selector=0x7f02003d;
        public static final int balloon_overlay_close=0x7f02003e;
        public static final int balloon_overlay_focused=0x7f02003f;
        public static final int balloon_overlay_unfocused=0x7f020040;
        public static final int icon=0x7f020063;
    }
    public static final class id {
        public static final int ID_BALLOON_IMAGE=0x7f090061;
        public static final int balloon_inner_layout=0x7f09005d;
        public static final int balloon_item_snippet=0x7f09005f;
        public static final int balloon_item_title=0x7f09005e;
        public static final int balloon_main_layout=0x7f09005c;
        public static final int btn_cancel=0x7f09006c;
        public static final int btn_ok=0x7f09006d;
        public static final int close_img_button=0x7f090062;
        public static final int dlg_panel=0x7f09006a;
        public static final int image=0x7f09002a;
        public static final int imageAddPoint=0x7f090060;
        public static final int toast=0x7f09006f;
        public static final int tv_title=0x7f09006b;
    }
    public static final class layout {
        public static final int balloon_overlay=0x7f03001a;
        public static final int main=0x7f03001f;
        public static final int ok_cancel_dlg=0x7f030020;
        public static final int save_image_dlg=0x7f030023;
        public static final int text_pane=0x7f030028;
    }
    public static final class string {
        public static final int app_name=0x7f0b0019;
        public static final int btn_cancel=0x7f0b001a;
        public static final int btn_ok=0x7f0b001b;
        public static final int exit_application=0x7f0b003e;
        public static final int gps_dlg_string=0x7f0b003f;
        public static final int hello=0x7f0b0040;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0c0004;
        public static final int AppTheme=0x7f0c0005;
        public static final int transparent_dlg_style=0x7f0c0113;
    }
}
