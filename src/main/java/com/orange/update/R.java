package com.orange.update;

public final class R {

    private R() {
        // No implementation.
    }

    public static final class xml {
        public static final int file_paths_apps_orange = 0x7f160000;

        private xml() {
            // No implementation.
        }
    }
}
