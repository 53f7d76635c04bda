package com.briroto.android.api;

public final class R {
    public static final class drawable {
        public static final int bg_wru = 2130837594;
        public static final int glogo_v2 = 2130837806;
        public static final int notification_00 = 2130838439;
        public static final int notification_01 = 2130838440;
        public static final int notification_02 = 2130838441;
        public static final int notification_03 = 2130838442;
        public static final int notification_04 = 2130838443;
        public static final int notification_05 = 2130838444;
        public static final int notification_06 = 2130838445;
        public static final int notification_07 = 2130838446;
        public static final int notification_08 = 2130838447;
        public static final int notification_09 = 2130838448;
        public static final int notification_arrived = 2130838449;
        public static final int notification_low_battery = 2130838450;
        public static final int notification_received = 2130838451;
        public static final int notification_warning = 2130838452;
    }
    public static final class plurals {
        public static final int common_days_1d = 2131427328;
    }
    public static final class string {
        public static final int arrived_at_destination = 2131231680;
        public static final int click_to_expire = 2131231681;
        public static final int click_to_reply = 2131231682;
        public static final int click_to_view = 2131231683;
        public static final int briroto_was_received = 2131231684;
        public static final int group_invitation_was_received = 2131231685;
        public static final int low_battey_warning = 2131231686;
        public static final int no_active_glympses = 2131231687;
        public static final int no_network_connection = 2131231688;
        public static final int rate_limited = 2131231689;
        public static final int remaining_details = 2131231690;
        public static final int remaining_title = 2131231691;
        public static final int remaining_title_briroto = 2131231692;
        public static final int reply_with_a_briroto = 2131231693;
        public static final int request_was_received = 2131231694;
    }
    public static final class style {
        public static final int NotificationText = 2131624072;
        public static final int NotificationTitle = 2131624073;
    }
}
