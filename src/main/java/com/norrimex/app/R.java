package com.norrimex.app;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int norrimex_icon = 0x7f04000c;

        private drawable() {
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {

        public static int data_extraction_rules = 0x7f0b0000;

        private xml() {
        }
    }
}
