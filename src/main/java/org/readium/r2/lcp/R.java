package org.readium.r2.lcp;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int r2_cancelButton = 2131362939;
        public static final int r2_confirmButton = 2131362940;
        public static final int r2_description = 2131362941;
        public static final int r2_forgotButton = 2131362942;
        public static final int r2_helpButton = 2131362943;
        public static final int r2_hint = 2131362944;
        public static final int r2_password = 2131362945;
        public static final int r2_passwordLayout = 2131362946;
        public static final int r2_title = 2131362947;

        private id() {
        }
    }

    public static final class layout {
        public static final int readium_lcp_auth_dialog = 2131558746;

        private layout() {
        }
    }

    public static final class string {
        public static final int readium_lcp_dialog_cancel = 2132017741;
        public static final int readium_lcp_dialog_continue = 2132017742;
        public static final int readium_lcp_dialog_forgotPassphrase = 2132017743;
        public static final int readium_lcp_dialog_help = 2132017744;
        public static final int readium_lcp_dialog_prompt = 2132017745;
        public static final int readium_lcp_dialog_reason_invalidPassphrase = 2132017746;
        public static final int readium_lcp_dialog_reason_passphraseNotFound = 2132017747;
        public static final int readium_lcp_dialog_support = 2132017748;
        public static final int readium_lcp_dialog_support_mail = 2132017749;
        public static final int readium_lcp_dialog_support_phone = 2132017750;
        public static final int readium_lcp_dialog_support_web = 2132017751;

        private string() {
        }
    }
}
