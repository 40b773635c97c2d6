package com.dev.downloader;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int unikas_message = 0x7f0b03e5;
        public static final int unikas_title = 0x7f0b03e6;
    }

    public static final class raw {
        private raw() {}

        public static final int orbit = 0x7f0a0009;
    }
}
