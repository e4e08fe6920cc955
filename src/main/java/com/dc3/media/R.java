package com.dc3.media;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02005e;
        public static final int icon=0x7f020063;
    }
    public static final class layout {
        public static final int main=0x7f03001f;
    }
    public static final class string {
        public static final int app_name=0x7f0b0019;
        public static final int hello=0x7f0b0040;
    }
    public static final class style {
        /** 

        Base application theme, dependent on API level. This theme is replaced
        by AppBaseTheme from res/values-vXX/styles.xml on newer devices.
    
         */
        public static final int AppBaseTheme=0x7f0c0004;
        /** Application theme.
        All customizations that are NOT specific to a particular API-level can go here.
     */
        public static final int AppTheme=0x7f0c0005;
    }
}
