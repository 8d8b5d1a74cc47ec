package pl.droidsonroids.gif;

public final class R {
    public static final class attr {
        public static final int freezesAnimation = 0x7f04011a;
        public static final int gifSource = 0x7f04011c;
        public static final int isOpaque = 0x7f04015b;

        private attr() {}
    }

    public static final class styleable {
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int GifView_freezesAnimation = 0;
        public static final int[] GifTextureView = { 0x7f04011c, 0x7f04015b };
        public static final int[] GifView = { 0x7f04011a };

        private styleable() {}
    }
}
