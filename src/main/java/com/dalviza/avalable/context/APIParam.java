/*
 * Groups string key constants in one nested interface, nearly all prefixed "user_", alongside two
 * small sets of integer status codes. Being interface fields, every member is implicitly public,
 * static and final, so callers read them as APIParam.USER.NAME without creating an instance of the
 * outer class.
 */
package com.dalviza.avalable.context;

public class APIParam {

    /**
     * Some keys, such as AUTH_TOKEN, BADGE_COUNT, FOLLOW_COUNT and the IS_EMAIL_ group, carry no
     * "user_" prefix, so a key's text cannot be rebuilt from its constant name.
     */
    public interface USER {
        String ID = "user_id";
        String EMAIL = "user_email";
        String PASSWORD = "user_password";
        String FACEBOOK_ID = "user_facebook_id";
        String FACEBOOK_TOKEN = "user_facebook_token";
        String PHONE_NO = "user_phone_no";
        String AUTH_TOKEN = "auth_token";
        String PLATFORM = "user_platform";
        String DEVICE_UUID = "user_device_uuid";
        String DISPLAY_NAME = "user_display_name";
        String IMAGE_PROFILE = "user_image_profile";
        String BIRTHDATE = "user_birthdate";
        String CITY = "user_city";
        String COUNTRY = "user_country";
        String GENDER = "user_gender";
        String IMAGE_COVER = "user_image_cover";
        String STATUS_MSG = "user_status_msg";
        String USER_IMAGES = "user_images";
        String USER_FACEBOOK_IMAGES = "user_facebook_images";
        String LOOKING_FOR = "user_looking_for";
        String ZODIAC_SIGN = "user_zodiac_sign";
        String RELIGION = "user_religion";
        String EDUCATION = "user_education";
        String HEIGHT = "user_height";
        String BODY_TYPE = "user_body_type";
        String COINS = "user_coins";
        String JOB = "user_job";
        String DRINKING = "user_drinking";
        String SMOKING = "user_smoking";
        String RELATIONSHIP = "user_relationship";
        String FULL_NAME = "user_full_name";
        String BADGE_COUNT = "badge_count";

        String COUNT_LOGIN = "user_count_login";
        String IS_LIKE_US_ON_FACEBOOK = "user_is_like_us_on_facebook";
        String IS_FOLLOW_US_ON_TWITTER = "user_is_follow_us_on_twitter";
        String IS_SHARE_POST_TO_FACEBOOK = "user_is_share_post_to_facebook";
        String IS_SHARE_POST_TO_TWITTER = "user_is_share_post_to_twitter";
        String IS_SIGN_UP_WITH_FACEBOOK = "is_sign_up_with_facebook";
        String LEVEL = "user_level";
        String NOTIFICATION_SOUND = "user_notification_sound";
        String NOTIFICATION_CHAT_MESSAGE =  "user_notification_chat_message";
        String NOTIFICATION_FRIEND_REQUEST =  "user_notification_friend_request";
        String NOTIFICATION_COMMENT_POST =  "user_notification_comment_post";
        String NOTIFICATION_LIKE_POST =  "user_notification_like_post";
        String LONGTITUDE = "user_longtitude";
        String LATITUDE = "user_latitude";
        String IS_COMPLETE_PROFILE = "user_is_complete_profile";
        String IS_UNLIMITED_MESSAGE = "is_unlimited_message";
        String IS_VIEW_MUTUAL_FRIEND = "is_view_mutual_friend";
        String IS_EMAIL_CHAT = "is_email_chat";
        String IS_EMAIL_COMMENT = "is_email_comment";
        String IS_EMAIL_FRIEND_REQUEST = "is_email_friend_request";
        String IS_EMAIL_LIKE = "is_email_like";
        String IS_EMAIL_MATCHES = "is_email_matches";
        String IS_EMAIL_POPULAR = "is_email_popular";
        String MATCHES_PAGE = "user_matches_page";
        String MATCHING_ANSWERS = "user_matching_answers";
        String CURRENT_IP = "user_current_ip";
        String FEATURED_PROFILE = "user_featured_profile";
        String VERIFIED_PROFILE_STATUS = "user_verified_profile_status";
        String VERIFIED_PROFILE_DATE = "user_verified_profile_date";
        String FOLLOW_COUNT = "follow_count";
        String LOCALE = "user_locale";
        String BLOOD_TYPE = "user_blood_type";
        String FRIEND_STATUS = "friend_status";
        /**
         * Friend status codes declared next to the FRIEND_STATUS key run from 1 to 4 with no zero,
         * so an int left at its default of 0 matches none of them.
         */
        int FRIEND_NOT_FRIEND = 1;
        int FRIEND_REQUEST_SENT = 2;
        int FRIEND_ACCEPT = 3;
        int FRIEND_FRIEND = 4;

        /**
         * Verification codes also run from 1 to 4, the same numbers as the friend codes, so a bare
         * int does not show which set it belongs to.
         */
        int VERIFY_UNVERIFIED = 1, VERIFY_VERIFIED = 2, VERIFY_REJECTED = 3, VERIFY_WAITING = 4;

        /**
         * Holds the same text as IMAGE_PROFILE, so either name selects the same key.
         */
        String USER_IMAGE_PROFILE = "user_image_profile";
        String ANNUAL_INCOME = "user_annual_income";
    }
}
