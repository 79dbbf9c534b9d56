package com.fennomex.lib.rate;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int rta_dialog_cancel = 0x7f0c0070;
        public static final int rta_dialog_message = 0x7f0c0071;
        public static final int rta_dialog_no = 0x7f0c0072;
        public static final int rta_dialog_ok = 0x7f0c0073;
        public static final int rta_dialog_title = 0x7f0c0074;

        private string() {
        }
    }
}
