package com.google.android.gms.appindexing;

public final class R {
    public static final class style {
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131231749;
        public static final int auth_google_play_services_client_google_display_name = 2131231750;
        public static final int common_android_wear_notification_needs_update_text = 2131230755;
        public static final int common_android_wear_update_text = 2131230756;
        public static final int common_android_wear_update_title = 2131230757;
        public static final int common_google_play_services_api_unavailable_text = 2131230758;
        public static final int common_google_play_services_enable_button = 2131230759;
        public static final int common_google_play_services_enable_text = 2131230760;
        public static final int common_google_play_services_enable_title = 2131230761;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230762;
        public static final int common_google_play_services_install_button = 2131230763;
        public static final int common_google_play_services_install_text_phone = 2131230764;
        public static final int common_google_play_services_install_text_tablet = 2131230765;
        public static final int common_google_play_services_install_title = 2131230766;
        public static final int common_google_play_services_invalid_account_text = 2131230767;
        public static final int common_google_play_services_invalid_account_title = 2131230768;
        public static final int common_google_play_services_needs_enabling_title = 2131230769;
        public static final int common_google_play_services_network_error_text = 2131230770;
        public static final int common_google_play_services_network_error_title = 2131230771;
        public static final int common_google_play_services_notification_needs_update_title = 2131230772;
        public static final int common_google_play_services_notification_ticker = 2131230773;
        public static final int common_google_play_services_sign_in_failed_text = 2131230774;
        public static final int common_google_play_services_sign_in_failed_title = 2131230775;
        public static final int common_google_play_services_unknown_issue = 2131230776;
        public static final int common_google_play_services_unsupported_text = 2131230777;
        public static final int common_google_play_services_unsupported_title = 2131230778;
        public static final int common_google_play_services_update_button = 2131230779;
        public static final int common_google_play_services_update_text = 2131230780;
        public static final int common_google_play_services_update_title = 2131230781;
        public static final int common_google_play_services_updating_text = 2131230782;
        public static final int common_google_play_services_updating_title = 2131230783;
        public static final int common_open_on_phone = 2131230784;
        public static final int common_signin_button_text = 2131230785;
        public static final int common_signin_button_text_long = 2131230786;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = new int[]{R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165197;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361826;
    }

    public static final class id {
        public static final int adjust_height = 2131755040;
        public static final int adjust_width = 2131755041;
        public static final int hybrid = 2131755042;
        public static final int none = 2131755024;
        public static final int normal = 2131755020;
        public static final int satellite = 2131755043;
        public static final int terrain = 2131755044;
        public static final int wrap_content = 2131755048;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837755;
        public static final int common_ic_googleplayservices = 2130837756;
        public static final int common_signin_btn_icon_dark = 2130837757;
        public static final int common_signin_btn_icon_disabled_dark = 2130837758;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837759;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837760;
        public static final int common_signin_btn_icon_disabled_light = 2130837761;
        public static final int common_signin_btn_icon_focus_dark = 2130837762;
        public static final int common_signin_btn_icon_focus_light = 2130837763;
        public static final int common_signin_btn_icon_light = 2130837764;
        public static final int common_signin_btn_icon_normal_dark = 2130837765;
        public static final int common_signin_btn_icon_normal_light = 2130837766;
        public static final int common_signin_btn_icon_pressed_dark = 2130837767;
        public static final int common_signin_btn_icon_pressed_light = 2130837768;
        public static final int common_signin_btn_text_dark = 2130837769;
        public static final int common_signin_btn_text_disabled_dark = 2130837770;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837771;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837772;
        public static final int common_signin_btn_text_disabled_light = 2130837773;
        public static final int common_signin_btn_text_focus_dark = 2130837774;
        public static final int common_signin_btn_text_focus_light = 2130837775;
        public static final int common_signin_btn_text_light = 2130837776;
        public static final int common_signin_btn_text_normal_dark = 2130837777;
        public static final int common_signin_btn_text_normal_light = 2130837778;
        public static final int common_signin_btn_text_pressed_dark = 2130837779;
        public static final int common_signin_btn_text_pressed_light = 2130837780;
        public static final int ic_plusone_medium_off_client = 2130838266;
        public static final int ic_plusone_small_off_client = 2130838267;
        public static final int ic_plusone_standard_off_client = 2130838268;
        public static final int ic_plusone_tall_off_client = 2130838269;
        public static final int powered_by_google_dark = 2130838454;
        public static final int powered_by_google_light = 2130838455;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131689526;
        public static final int common_signin_btn_dark_text_default = 2131689527;
        public static final int common_signin_btn_dark_text_disabled = 2131689528;
        public static final int common_signin_btn_dark_text_focused = 2131689529;
        public static final int common_signin_btn_dark_text_pressed = 2131689530;
        public static final int common_signin_btn_default_background = 2131689531;
        public static final int common_signin_btn_light_text_default = 2131689532;
        public static final int common_signin_btn_light_text_disabled = 2131689533;
        public static final int common_signin_btn_light_text_focused = 2131689534;
        public static final int common_signin_btn_light_text_pressed = 2131689535;
        public static final int common_signin_btn_text_dark = 2131689858;
        public static final int common_signin_btn_text_light = 2131689859;
    }

    public static final class attr {
        public static final int cameraBearing = 2130772056;
        public static final int cameraTargetLat = 2130772057;
        public static final int cameraTargetLng = 2130772058;
        public static final int cameraTilt = 2130772059;
        public static final int cameraZoom = 2130772060;
        public static final int circleCrop = 2130772054;
        public static final int imageAspectRatio = 2130772053;
        public static final int imageAspectRatioAdjust = 2130772052;
        public static final int liteMode = 2130772061;
        public static final int mapType = 2130772055;
        public static final int uiCompass = 2130772062;
        public static final int uiMapToolbar = 2130772070;
        public static final int uiRotateGestures = 2130772063;
        public static final int uiScrollGestures = 2130772064;
        public static final int uiTiltGestures = 2130772065;
        public static final int uiZoomControls = 2130772066;
        public static final int uiZoomGestures = 2130772067;
        public static final int useViewLifecycle = 2130772068;
        public static final int zOrderOnTop = 2130772069;
    }
}
