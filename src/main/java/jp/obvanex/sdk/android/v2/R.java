package jp.obvanex.sdk.android.v2;

public final class R {
    private R() {}

    public static final class attr {
        public static int size = 0x7f0403d6;
        public static int zoneId = 0x7f0404e7;
        private attr() {}
    }

    public static final class styleable {
        private styleable() {}

        public static int[] MaioBannerView = { 0x7f0403d6, 0x7f0404e7 };
        public static int MaioBannerView_size = 0;
        public static int MaioBannerView_zoneId = 1;
    }
}
