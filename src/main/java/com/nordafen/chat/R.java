package com.nordafen.chat;

@SuppressWarnings("all")
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int chat_file_paths = 0x7f0d0000;
    }
}
