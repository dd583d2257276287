package com.zalvera.nativeservices;

public final class R {
    private R() {}

    public final static class string {
        public final static int com_zalvera_nativeservices_loading = 0x7f100044;
        public final static int com_zalvera_nativeservices_notification_settings_title = 0x7f100045;
        public final static int com_zalvera_nativeservices_notifications_preference_block = 0x7f100046;
        public final static int com_zalvera_nativeservices_notifications_preference_importance = 0x7f100047;
        public final static int com_zalvera_nativeservices_notifications_preference_sound = 0x7f100048;
        public final static int com_zalvera_nativeservices_notifications_preference_vibrate = 0x7f100049;
        public final static int com_zalvera_nativeservices_priority_high = 0x7f10004a;
        public final static int com_zalvera_nativeservices_priority_low = 0x7f10004b;
        public final static int com_zalvera_nativeservices_priority_medium = 0x7f10004c;
        public final static int com_zalvera_nativeservices_priority_urgent = 0x7f10004d;
        public final static int com_zalvera_nativeservices_send = 0x7f10004e;
        public final static int com_zalvera_nativeservices_share = 0x7f10004f;

        private string() {}
    }

    public final static class layout {
        public final static int list_item_single_choice = 0x7f0b006e;

        private layout() {}
    }
}
