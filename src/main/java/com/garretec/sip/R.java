package com.garretec.sip;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f030002;
        public static int incoming_call_green = 0x7f030005;
        public static int incoming_call_green_dark = 0x7f030006;
        public static int purple_200 = 0x7f030009;
        public static int purple_500 = 0x7f03000a;
        public static int purple_700 = 0x7f03000b;
        public static int teal_200 = 0x7f03000c;
        public static int teal_700 = 0x7f03000d;
        public static int white = 0x7f030010;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050008;
        public static int ic_launcher_foreground = 0x7f050009;
        public static int ic_notification_phone = 0x7f05000a;
        public static int logo = 0x7f05000c;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        public static int call_answer = 0x7f0a0003;

        public static int call_reject = 0x7f0a000b;

        public static int dialer_contacts = 0x7f0a0010;
        public static int dialer_copy = 0x7f0a0011;
        public static int dialer_paste = 0x7f0a0012;
        public static int dialer_refreshing = 0x7f0a0013;

        public static int notification_channel_calls = 0x7f0a0054;
        public static int notification_channel_sip = 0x7f0a0055;
        public static int notification_incoming_call = 0x7f0a0056;
        public static int notification_sip_disconnected = 0x7f0a0057;
        public static int notification_sip_registered = 0x7f0a0058;
        public static int notification_sip_registering = 0x7f0a0059;

        public static int telecom_account_label = 0x7f0a0064;

        private string() {}
    }

    public static final class style {
        public static int Theme_Sipapp = 0x7f0b0011;
        public static int Theme_Sipapp_IncomingCall = 0x7f0b0012;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;

        private xml() {}
    }
}
