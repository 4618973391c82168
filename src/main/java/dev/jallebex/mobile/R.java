package dev.jallebex.mobile;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0e0000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0c0005;
    }
}
