package com.google.android.gms.appindexing;

public final class R {

    public static final class attr {
        public static final int adSize = 2130772005;
        public static final int adSizes = 2130772006;
        public static final int adUnitId = 2130772007;
        public static final int circleCrop = 2130772150;
        public static final int imageAspectRatio = 2130772149;
        public static final int imageAspectRatioAdjust = 2130772148;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131624016;
        public static final int common_signin_btn_dark_text_default = 2131624017;
        public static final int common_signin_btn_dark_text_disabled = 2131624018;
        public static final int common_signin_btn_dark_text_focused = 2131624019;
        public static final int common_signin_btn_dark_text_pressed = 2131624020;
        public static final int common_signin_btn_default_background = 2131624021;
        public static final int common_signin_btn_light_text_default = 2131624022;
        public static final int common_signin_btn_light_text_disabled = 2131624023;
        public static final int common_signin_btn_light_text_focused = 2131624024;
        public static final int common_signin_btn_light_text_pressed = 2131624025;
        public static final int common_signin_btn_text_dark = 2131624165;
        public static final int common_signin_btn_text_light = 2131624166;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837901;
        public static final int common_ic_googleplayservices = 2130837902;
        public static final int common_signin_btn_icon_dark = 2130837903;
        public static final int common_signin_btn_icon_disabled_dark = 2130837904;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837905;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837906;
        public static final int common_signin_btn_icon_disabled_light = 2130837907;
        public static final int common_signin_btn_icon_focus_dark = 2130837908;
        public static final int common_signin_btn_icon_focus_light = 2130837909;
        public static final int common_signin_btn_icon_light = 2130837910;
        public static final int common_signin_btn_icon_normal_dark = 2130837911;
        public static final int common_signin_btn_icon_normal_light = 2130837912;
        public static final int common_signin_btn_icon_pressed_dark = 2130837913;
        public static final int common_signin_btn_icon_pressed_light = 2130837914;
        public static final int common_signin_btn_text_dark = 2130837915;
        public static final int common_signin_btn_text_disabled_dark = 2130837916;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837917;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837918;
        public static final int common_signin_btn_text_disabled_light = 2130837919;
        public static final int common_signin_btn_text_focus_dark = 2130837920;
        public static final int common_signin_btn_text_focus_light = 2130837921;
        public static final int common_signin_btn_text_light = 2130837922;
        public static final int common_signin_btn_text_normal_dark = 2130837923;
        public static final int common_signin_btn_text_normal_light = 2130837924;
        public static final int common_signin_btn_text_pressed_dark = 2130837925;
        public static final int common_signin_btn_text_pressed_light = 2130837926;
    }

    public static final class id {
        public static final int adjust_height = 2131689532;
        public static final int adjust_width = 2131689533;
        public static final int none = 2131689506;
        public static final int normal = 2131689502;
        public static final int wrap_content = 2131689554;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558414;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165184;
    }

    public static final class string {
        public static final int accept = 2131231356;
        public static final int auth_google_play_services_client_facebook_display_name = 2131231361;
        public static final int auth_google_play_services_client_google_display_name = 2131231362;
        public static final int common_android_wear_notification_needs_update_text = 2131230737;
        public static final int common_android_wear_update_text = 2131230738;
        public static final int common_android_wear_update_title = 2131230739;
        public static final int common_google_play_services_api_unavailable_text = 2131230740;
        public static final int common_google_play_services_enable_button = 2131230741;
        public static final int common_google_play_services_enable_text = 2131230742;
        public static final int common_google_play_services_enable_title = 2131230743;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230744;
        public static final int common_google_play_services_install_button = 2131230745;
        public static final int common_google_play_services_install_text_phone = 2131230746;
        public static final int common_google_play_services_install_text_tablet = 2131230747;
        public static final int common_google_play_services_install_title = 2131230748;
        public static final int common_google_play_services_invalid_account_text = 2131230749;
        public static final int common_google_play_services_invalid_account_title = 2131230750;
        public static final int common_google_play_services_needs_enabling_title = 2131230751;
        public static final int common_google_play_services_network_error_text = 2131230752;
        public static final int common_google_play_services_network_error_title = 2131230753;
        public static final int common_google_play_services_notification_needs_update_title = 2131230754;
        public static final int common_google_play_services_notification_ticker = 2131230755;
        public static final int common_google_play_services_sign_in_failed_text = 2131230756;
        public static final int common_google_play_services_sign_in_failed_title = 2131230757;
        public static final int common_google_play_services_unknown_issue = 2131230758;
        public static final int common_google_play_services_unsupported_text = 2131230759;
        public static final int common_google_play_services_unsupported_title = 2131230760;
        public static final int common_google_play_services_update_button = 2131230761;
        public static final int common_google_play_services_update_text = 2131230762;
        public static final int common_google_play_services_update_title = 2131230763;
        public static final int common_google_play_services_updating_text = 2131230764;
        public static final int common_google_play_services_updating_title = 2131230765;
        public static final int common_open_on_phone = 2131230766;
        public static final int common_signin_button_text = 2131231367;
        public static final int common_signin_button_text_long = 2131231368;
        public static final int create_calendar_message = 2131231370;
        public static final int create_calendar_title = 2131231371;
        public static final int decline = 2131231374;
        public static final int store_picture_message = 2131231408;
        public static final int store_picture_title = 2131231409;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131427597;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
