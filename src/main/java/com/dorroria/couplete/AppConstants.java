/*
 * Holds the app-wide constant values that other classes read: string keys for stored preferences
 * and caches, server request parameter names, push notification type strings, intent action names,
 * and integer codes for handler messages, activity results, font sizes and orientations. Every
 * member is static, so no instance is needed, and all but AD_ON are final. Because many strings
 * are keys for persisted data, editing a value leaves entries saved under the old string
 * unreachable through the new one. Several groups reuse the same strings or integers, so a value
 * alone does not tell which group it came from.
 */
package com.dorroria.couplete;

/**
 * Application constants
 * <p>
 * Included preference keys
 * </p>
 */
public class AppConstants {

    /**
     * Debug Tag
     */
    public static final String DEBUG_SMU_BILLING = "DEBUG_SMU_BILLING";
    /**
     * Each tag's value is identical to its own constant name, so a search for the name also finds
     * the literal text.
     */
    public static final String DEBUG_SMU_PUSH = "DEBUG_SMU_PUSH";
    public static final String DEBUG_SMU_LOGIN = "DEBUG_SMU_LOGIN";
    public static final String DEBUG_SMU_HOME = "DEBUG_SMU_HOME";
    public static final String DEBUG_SMU_SCHEDULER = "DEBUG_SMU_SCHEDULER";
    public static final String DEBUG_SMU_SETTINGS = "DEBUG_SMU_SETTINGS";
    public static final String DEBUG_SMU_SERVER_API = "DEBUG_SMU_SERVER_API";

    /**
     * A static final boolean is a compile-time constant in Java, so classes that read it embed the
     * value itself; changing it means recompiling those readers, not just this class.
     */
    public static final boolean SK_MOMENT_ON = false;

    // 4Square
    public static final String PREFERENCE_API_FOURSQUARE_CLIENT_ID = "api_foursquare_client_id";
    /**
     * These constants are only the names of stored entries for the client id and secret, not the
     * values themselves.
     */
    public static final String PREFERENCE_API_FOURSQUARE_CLIENT_SECRET = "api_foursquare_client_secret";


    public static final String PREFERENCE_API_NAVER = "api_naver_key";
    // Adlib
    public static final String PREFERENCE_AD_ON = "ad_on";

    /**
     * This is the only non-final field here, a mutable static shared by the whole process. Unlike
     * PREFERENCE_AD_ON, which only names a stored entry, it holds a live value that goes back to
     * true whenever the class is loaded again, and nothing in this class keeps the two in step.
     */
    public static boolean AD_ON = true;

    public static final String PREFERENCE_AD_BLOCK_PURCHASED = "ad_block_purchased";

    public static final String PREFERENCE_AD_PHOTO_INTERSTITIAL_DATETIME = "ad_photo_interstitial_datetime";

    // S3
    public static final String PREFERENCE_AWS_ACCESS_KEY = "aws_access_key";
    public static final String PREFERENCE_AWS_SECRET_KEY = "aws_secret_key";
    public static final String PREFERENCE_AWS_KEY_TIMESTAMP = "aws_access_timestamp";

    // DB and Preferences part
    public static final String PREFERENCE_COUPLE_ID = "couple_id";
    /**
     * Has the same value as PREFERENCE_SETTINGS_MENSES_PERIOD, so both constants read and write
     * one and the same entry; changing either string would split them into two entries.
     */
    public static final String PREFERENCE_COUPLE_MENSES_PERIOD = "settings_menses_period";
    public static final String PREFERENCE_MQTT_HOST_ADDRESS = "mqtt_host_address";

    public static final String PREFERENCE_PASSWORD = "password";

    public static final String PREFERENCE_EMAIL_VALIDATION = "email_validation";
    public static final String PREFERENCE_SWEETBOX_CLOSED = "sweetbox_closed";
    public static final String PREFERENCE_SWEETBOX_CLICKED = "sweetbox_clicked";
    public static final String PREFERENCE_AD_LOCKSCREEN_DATETIME = "ad_lockscreen_datetime";

    public static final String PREFERENCE_LOVELETTER_LAST_DATE = "loveletter_last_date";
    public static final String PREFERENCE_LOVELETTER_AUTO_SAVE = "loveletter_auto_save";

    public static final String PREFERENCE_HEART_FREE_CHARGE_DATE = "loveletter_heart_free_charge_date";
    /**
     * The stored key is "db_token", which differs from PREFERENCE_TOKEN ("token"), so the two
     * tokens occupy separate entries.
     */
    public static final String PREFERENCE_FACEBOOK_TOKEN = "db_token";
    public static final String PREFERENCE_USERNAME_PARTNER = "username_partner";
    public static final String PREFERENCE_PHONE_PARTNER = "phone_partner";
    public static final String PREFERENCE_GENDER_PARTNER = "gender_partner";
    public static final String PREFERENCE_BIRTHDAY_PARTNER = "birthday_partner";
    public static final String PREFERENCE_PROFILE_PICTURE_NAME_PARTNER = "profile_pic_partner";
    public static final String PREFERENCE_USER_ID = "user_id";
    public static final String PREFERENCE_USER_ID_PARTNER = "user_id_partner";
    public static final String PREFERENCE_STATUS = "status";
    public static final String PREFERENCE_NEWEST_VERSION = "newest_version";
    public static final String PREFERENCE_NEWEST_NOTICE_VERSION = "newest_notice_version";
    public static final String PREFERENCE_CURRENT_VERSION = "current_version";
    public static final String PREFERENCE_REFUSED_UPDATE = "update_refused";
    public static final String PREFERENCE_COUPLE_COVER_URL = "couple_cover_url";
    public static final String PREFERENCE_COUPLE_STARTED_AT = "couple_started_at";
    /**
     * The string "nickname" is also SERVER_PARAM_USER_NICKNAME, and "gender", "birthday" and
     * "profile_pic" are likewise shared with server parameters; they are separate constants, so
     * editing one value leaves its twin unchanged.
     */
    public static final String PREFERENCE_NICKNAME = "nickname";
    public static final String PREFERENCE_NICKNAME_PARTNER = "partner_nickname";
    public static final String PREFERENCE_STATE_PARTNER = "state_id_partner";
    /**
     * Three distinct keys, the plain one, a chat variant and an _OLD variant, so each copy of the
     * state icon data lives in its own entry.
     */
    public static final String PREFERENCE_STATE_ICON_DATA = "state_icon_data";
    public static final String PREFERENCE_STATE_ICON_DATA_CHAT = "state_icon_data_chat";
    public static final String PREFERENCE_STATE_ICON_DATA_OLD = "state_icon_data_old";
    public static final String PREFERENCE_PHONE = "phone";
    public static final String PREFERENCE_TOKEN = "token";

    /**
     * The value of PREFERENCE_COVER_IMAGE_PATH below is "chatting_background", unrelated to this
     * "settings_chat_background_src" key, so go by the constant rather than guessing the stored
     * name from the constant's name.
     */
    public static final String PREFERENCE_BACKGROUND_IMAGE_PATH = "settings_chat_background_src";
    public static final String PREFERENCE_COVER_IMAGE_PATH = "chatting_background";
    public static final String PREFERENCE_BIRTHDAY = "birthday";
    public static final String PREFERENCE_GENDER = "gender";
    public static final String PREFERENCE_PROFILE_PICTURE_NAME = "profile_pic";

    /**
     * This key and PREFERENCE_TIMELINE_NOTICE_CLOSED use their own uppercase constant names as
     * values, so they differ in case from the lowercase keys around them.
     */
    public static final String PREFERENCE_GLOBAL_PUSH_SUBSCRIBED = "PREFERENCE_GLOBAL_PUSH_SUBSCRIBED";

    public static final String PREFERENCE_GLOBAL_PUSH_PREVIOUS = "global_push_previous";
    /**
     * Each datetime key is separate from the value it sits beside, so saving one entry does not
     * update the other.
     */
    public static final String PREFERENCE_GLOBAL_PUSH_PREVIOUS_DATETIME = "global_push_previous_datetime";

    public static final String PREFERENCE_TIMELINE_NOTICE_CLOSED = "PREFERENCE_TIMELINE_NOTICE_CLOSED";

    public static final String PREFERENCE_CHATTING_FOREGROUND = "chatting_foreground";

    public static final String PREFERENCE_SETTINGS_NOTIFICATION = "settings_notification";
    public static final String PREFERENCE_SETTINGS_NOTIFICATION_ALERT_MODE = "settings_notification_alert_mode";
    public static final String PREFERENCE_SETTINGS_RINGTONE_NAME = "settings_ringtone_name";
    public static final String PREFERENCE_SETTINGS_RINGTONE_URI = "settings_ringtone_uri";
    public static final String PREFERENCE_SETTINGS_NOTIFICATION_POPUP_ALERT_MODE = "settings_notification_popup_alert_mode";
    public static final String PREFERENCE_SETTINGS_NOTIFICATION_MESSAGE_PREVIEW = "settings_notification_message_preview";

    public static final String PREFERENCE_SWEETBOX_VERSION = "sweetbox_version";
    public static final String PREFERENCE_SWEETBOX_ICON_URL = "sweetbox_icon_url";
    public static final String PREFERENCE_SWEETBOX_URL = "sweetbox_url";
    public static final String PREFERENCE_SWEETBOX_DESCRIPTION = "sweetbox_description";

    public static final String PREFERENCE_EXCHANGE_CURRENCY_FINISHED = "exchange_currency";

    public static final String PREFERENCE_REFRESH_STORY = "refresh_story";

    public static final String PREFERENCE_RATING_DONE = "rating_done";

    public static final String PREFERENCE_LOCK_PASSWORD = "setting_lock_password";
    public static final String PREFERENCE_LOCK_PASSWORD_ON_OFF = "setting_lock_password_on_off";

    public static final String PREFERENCE_SETTINGS_MENSES_PERIOD = "settings_menses_period";
    public static final String PREFERENCE_SETTINGS_CHAT_FONT_SIZE = "settings_chat_screen_font_size";
    public static final String PREFERENCE_SETTINGS_CHAT_ORIENTATION = "settings_chat_screen_orientation";
    public static final String PREFERENCE_SETTINGS_CHAT_ENTER_TO_SEND = "settings_chat_enter_to_send";
    public static final String PREFERENCE_SETTINGS_CHAT_STICKER_LIST = "settings_chat_sticker_list";
    public static final String PREFERENCE_SETTINGS_LOCKER_TYPE = "settings_locker_background_type";
    public static final String PREFERENCE_SETTINGS_LOCKER_ONOFF = "settings_locker_onoff";
    public static final String PREFERENCE_SETTINGS_SHARE_MENSES = "settings_share_menses";
    public static final String PREFERENCE_SETTINGS_SHARE_COVER = "settings_share_cover";
    public static final String PREFERENCE_SETTINGS_SHARE_INTERCOURSE = "settings_share_intercourse";
    public static final String PREFERENCE_SETTINGS_CHAT_BACKGROUND_TYPE = "settings_chat_background_type";
    public static final String PREFERENCE_SETTINGS_ANNIVERSARY_SHOW_BIRTHDAY = "settings_anniversary_show_birthday";
    public static final String PREFERENCE_SETTINGS_ANNIVERSARY_SHOW_100DAY = "settings_anniversary_show_100day";
    public static final String PREFERENCE_SETTINGS_ANNIVERSARY_SHOW_YEARLY = "settings_anniversary_show_yearly";

    public static final String PREFERENCE_SETTINGS_SHOW_HOLIDAYS = "settings_calendar_show_holidays";

    public static final String PREFERENCE_SETTINGS_TOAST_PINK = "settings_toast_color_pink";
    public static final String PREFERENCE_AD_LOCKSCREEN_STRING = "ad_lockscreen_string";
    public static final String PREFERENCE_AD_LOCKSCREEN_STRING_DATETIME = "ad_lockscreen_string_datetime";
    public static final String PREFERENCE_HEART_COUNT = "heart_count";

    public static final String PREFERENCE_USERNAME = "username";
    public static final String PREFERENCE_LOGIN_USERNAME = "login_username";

    //홈화면 현재상태
    public static final String PREFERENCE_STATE = "state_id";

    public static final String PREFERENCE_MESSAGE_READ_TIMESTAMP = "message_read_timestamp";

    public static final String PREFERENCE_LOCKSCREEN_PARTNER_PIC = "lockscreen_partner_pic";
    public static final String PREFERENCE_LOCKSCREEN_ICON_ID = "lockscreen_icon_id";
    public static final String PREFERENCE_LOCKSCREEN_DDAY = "lockscreen_started_date";

    // report
    public static final String PREFERENCE_REPORT_TIME_SPENT = "preference_report_time_spent";
    public static final String PREFERENCE_REPORT_SESSION_COUNT = "preference_report_session_count";

    public static final String PREFERENCE_REPORT_CHAT_COUNT = "preference_report_chat_count";
    public static final String PREFERENCE_REPORT_CHAT_RESPONSE_TIME = "preference_report_avg_chat_response";
    public static final String PREFERENCE_REPORT_CHAT_FIRST_COUNT = "preference_report_avg_chat_first_count";
    public static final String PREFERENCE_REPORT_CHAT_STICKER_COUNT = "preference_report_chat_sticker_count";
    public static final String PREFERENCE_REPORT_CHAT_STR_COUNT = "preference_report_chat_str_count";
    /**
     * The _1 and _2 suffixes give two parallel sets of call count and call duration keys, four
     * distinct entries in all.
     */
    public static final String PREFERENCE_REPORT_CALL_COUNT_1 = "preference_report_call_count_1";
    public static final String PREFERENCE_REPORT_CALL_COUNT_2 = "preference_report_call_count_2";
    public static final String PREFERENCE_REPORT_CALL_DURATION_1 = "preference_report_call_duration_1";
    public static final String PREFERENCE_REPORT_CALL_DURATION_2 = "preference_report_call_duration_2";

    public static final String SHARED_PREFERENCE_KEY = "SOGMAUM";
    // Facebook
    public static final String PREFERENCE_FACEBOOK_ID = "fb_id";
    /**
     * Login
     */

    public static final String COUPLE_STATUS_SINGLE = "single";
    /**
     * Status values are plain strings, so compare them with equals; a string built at run time is
     * generally a different object from the literal, and == would then fail. The value "couple"
     * belongs to COUPLE_STATUS_SUCCEX.
     */
    public static final String COUPLE_STATUS_REQUESTED = "requested";
    public static final String COUPLE_STATUS_SUCCEX = "couple";

    /**
     * Cache key
     */
    public static final String CACHE_HOME = "cache_home";
    public static final String CACHE_STORY = "cache_story";
    public static final String CACHE_CHATTING = "cache_chatting";
    public static final String CACHE_STICKER_LIST = "cache_sticker_list";

    public static final String CACHE_CHAT_DB_REVISION_DATE = "cache_chat_revision_date";

    public static final String CACHE_WISH_CURATION = "cache_wish_curation";
    /**
     * Wish curation, wish rank and holidays each pair a content key with a _DATE or _YEAR key, so
     * the content and its stamp are two independent entries.
     */
    public static final String CACHE_WISH_CURATION_DATE = "cache_wish_curation_date";
    public static final String CACHE_WISH_RANK = "cache_wish_rank";
    public static final String CACHE_WISH_RANK_DATE = "cache_wish_rank_date";
    /**
     * The value is spelled "caache_wish_my", so code reading this cache must go through the
     * constant; the literal does not share the "cache_" prefix of its neighbours.
     */
    public static final String CACHE_WISH_MY = "caache_wish_my";

    public static final String CACHE_HOLIDAYS = "cache_holidays";
    public static final String CACHE_HOLIDAYS_YEAR = "cache_holidays_year";

    public static final String CACHE_CHAT_DB_CONTAINS_INITIAL_DATA = "cache_chat_initial_data";

    /**
     * Server API parameters
     */
    public static final String SERVER_PARAM_USER_NICKNAME = "nickname";
    /**
     * The stored key PREFERENCE_PHONE is "phone" but this parameter is "phone_number", so the two
     * strings cannot stand in for each other.
     */
    public static final String SERVER_PARAM_USER_PHONE = "phone_number";
    public static final String SERVER_PARAM_USER_GENDER = "gender";
    public static final String SERVER_PARAM_USER_PROFILE_PIC = "profile_pic";
    public static final String SERVER_PARAM_USER_STATE_ICON = "state_icon";
    public static final String SERVER_PARAM_USER_BIRTHDAY = "birthday";


    /**
     * Notification Type
     */

    public static final String NOTIFICATION_TYPE_MESSAGE = "state_message";
    /**
     * NOTIFICATION_TYPE_ICON and SERVER_PARAM_USER_STATE_ICON are both "state_icon", so the bare
     * string cannot tell a notification type from a request field.
     */
    public static final String NOTIFICATION_TYPE_ICON = "state_icon";
    public static final String NOTIFICATION_TYPE_PROFILE = "profile_modified";
    /**
     * The value is "nudge", not a form of the constant's name.
     */
    public static final String NOTIFICATION_TYPE_POKE = "nudge";

    public static final String NOTIFICATION_TYPE_MESSAGE_READ = "message_read";

    public static final String NOTIFICATION_TYPE_SCHEDULE = "schedule_add";
    public static final String NOTIFICATION_TYPE_ANNIVERSARY_ADDED = "event_add";
    public static final String NOTIFICATION_TYPE_LOVELETTER_ADD = "loveletter_add";
    public static final String NOTIFICATION_TYPE_MOMENT_ADD = "moment_add";
    public static final String NOTIFICATION_TYPE_MOMENT_REMOVED = "moment_removed";
    public static final String NOTIFICATION_TYPE_MOMENT_COMMENT = "moment_comment_add";
    public static final String NOTIFICATION_TYPE_MOMENT_PHOTO_COMMENT = "photo_comment_add";
    public static final String NOTIFICATION_TYPE_MOMENT_MODIFIED = "moment_modified";
    public static final String NOTIFICATION_TYPE_WISH = "wish_add";
    public static final String NOTIFICATION_TYPE_COUPLE_START = "couple_start";
    /**
     * Every type string in this group is distinct, so each can serve as its own case label in a
     * switch on strings.
     */
    public static final String NOTIFICATION_TYPE_PUSH_AD = "push_ad";


    /**
     * Constant values
     */

    public static final String ACTION_FINISH_ALL = "com.dorroria.couplete.ACTION_FINISH";

    public static final String GCM_BROADCAST_MSG = "com.dorroria.couplete.internal.gcm";

    /**
     * Also a compile-time constant, so readers embed false and must be recompiled after a change.
     */
    public static final boolean ADLIB_TEST_MODE = false;
    public static final String ADLIB_API_KEY_OVERSEAS = "YOUR_ADLIB_API_KEY_OVERSEAS";


    public static final String ADLIB_API_KEY = "YOUR_ADLIB_API_KEY";

    /**
     * S3
     */
    public static final String AWS_S3_BUCKET_NAME = "couplete";
    public static final String AWS_S3_BUCKET_NAME_WISH_PUBLIC = "wish-images";

    /**
     * 3000 milliseconds is three seconds.
     */
    public static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Codes 80 to 83 are consecutive and distinct, so a Handler switching on Message.what can
     * route each one; a new code must avoid all four.
     */
    public static final int HANDLER_MESSAGE_NICKNAME_CHANGE = 80;
    public static final int HANDLER_MESSAGE_TAKE_PHOTO = 81;
    public static final int HANDLER_MESSAGE_STATE_ICON_CHANGE = 82;
    public static final int HANDLER_MESSAGE_PHONE_NUMBER_CHANGE = 83;


    /**
     * Activity Result
     */
    public static final int PICK_FROM_CAMERA = 0;
    public static final int PICK_FROM_GALLERY = 1;
    public static final int CROP_FROM_CAMERA = 2;
    public static final int SEND_PICTURE = 3;
    public static final int CHANGE_COVER = 4;
    public static final int PICK_FROM_GALLERY_MULTIPLE = 5;

    /**
     * Photo
     */
    public static final String PICTURE_NAME_COVER = "cover";
    public static final String PICTURE_NAME_PROFILE = "profile";

    /**
     * Font size
     */
    public static final int FONT_SIZE_SMALL = 0;
    public static final int FONT_SIZE_NORMAL = 1;
    public static final int FONT_SIZE_BIG = 2;

    /**
     * Orientation
     */
    public static final int ORIENTATION_AUTO = 0;
    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ORIENTATION_HORIZONTAL = 2;

    /**
     * The tutorial constants have no PREFERENCE_ prefix in either name or value, but each value is
     * distinct from every other key string in this class.
     */
    public static final String TUTORIAL_HOME_CHECKED = "tutorial_home";
    public static final String TUTORIAL_LOVELETTER_CHECKED = "tutorial_loveletter";
    public static final String TUTORIAL_STORY_CHECKED = "tutorial_story";
    public static final String TUTORIAL_WISHBOX_CHECKED = "tutorial_wishbox";
    public static final String TUTORIAL_HEART_CHECKED = "tutorial_heart";
    public static final String TUTORIAL_SCHEDULER_CHECKED = "tutorial_scheduler";
}
