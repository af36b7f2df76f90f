package uno.signal17.game;

/** Android app resource constants. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int bg      = 0x7f020003;
        public static int accent  = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Signal           = 0x7f0a0011;
        public static int Theme_Signal_Starting  = 0x7f0a0012;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
}
