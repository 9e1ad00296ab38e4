package com.b100.ads.admob;

public final class R {
    private R() {}

    public static final class id {
        public static int ad_advertiser = 2131361865;
        public static int ad_app_icon = 2131361866;
        public static int ad_body = 2131361868;
        public static int ad_call_to_action = 2131361869;
        public static int ad_headline = 2131361872;
        public static int ad_media = 2131361874;
        public static int ad_price = 2131361877;
        public static int ad_store = 2131361879;
        public static int ad_stars = 2131361878;

        private id() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165266;
        public static int activity_vertical_margin = 2131165267;

        private dimen() {}
    }
}
