/*
 * Collects shared constants: numeric result codes, plus string keys grouped by area into nested
 * interfaces for user, notification, banner, chat, coin and cache entries. Every member is
 * implicitly public, static and final. Several top-level keys repeat values found inside the
 * groups, so two names can hold the same text.
 */
package com.dalviza.avalable.context;

public interface Constant {
    /**
     * The result codes are 0, 1, 3 and 4; no code is 2, and only CODE_SUCCESS is zero.
     */
    int CODE_SUCCESS = 0, CODE_FAIL = 1, CODE_ERROR = 3, CODE_TIME_OUT = 4;
    /**
     * Same text as USER.ID below and as APIParam.USER.ID, so these names are interchangeable
     * wherever keys are compared as strings.
     */
    String USER_ID = "user_id";
    String USER_CITY = "user_city";
    String ACTION_PICK = "ACTION_PICK";
    String ACTION_MULTIPLE_PICK = "ACTION_MULTIPLE_PICK";
    String CURRENT_APP_VERSION = "CURRENT_APP_VERSION";
    String NEW_APP_VERSION = "NEW_APP_VERSION";

    String CURRENT_VIEW_PROFILE = "CURRENT_VIEW_PROFILE";
    String CURRENT_USER_USE_FEATURED = "CURRENT_USER_USE_FEATURED";
    String SUCCESS = "success";
    String FAIL = "fail";
    String JSON_MY_PROFILE = "JSON_MY_PROFILE";
    String USER_INVARID_TOKEN_RELOGIN = "USER_INVARID_TOKEN_RELOGIN";

    interface USER {
        String ID = "user_id";
        String MY_PROFILE = "MY_PROFILE";
        String TOKEN = "token";
        String USER_CITY = "user_city";
        String FEED_ID = "feed_id";
    }

    interface NOTIFICATION {
        /**
         * This group mixes upper-case values that repeat their constant name with the lower-case
         * notification_ keys further down.
         */
        String NEW_NOTIFICAION = "NEW_NOTIFICAION";
        String NEW_MESSAGES = "NEW_MESSAGES";
        String NEW_MATCHES = "NEW_MATCHES";
        String COUNT = "NOTIFICATION_COUNT";
        String TYPE = "NOTIFICATION_TYPE";
        String MESSAGE_ID = "NOTIFICATION_MESSAGE_ID";
        String COMMENTS_ON_YOUR_POST = "COMMENTS_ON_YOUR_POST";
        String LIKES_ON_YOUR_POST = "LIKES_ON_YOUR_POST";
        String REQUEST_FRIEND = "REQUEST_FRIEND";
        String POPULAR_POST = "POPULAR_POST";

        /**
         * These four values equal the APIParam.USER notification keys with their "user_" prefix
         * removed.
         */
        String FRIEND_REQUEST = "notification_friend_request";
        String LIKE_POST = "notification_like_post";
        String COMMENT_POST = "notification_comment_post";
        String CHAT_MESSAGE = "notification_chat_message";

        String SETTING = "NOTIFICATION_SETTING";
    }

    interface OFFLINE_DATES_BANNER {
        String BANNER_IMAGE_URL = "OFFLINE_DATES_BANNER_IMAGE_URL";
        String BANNER_LINK_URL = "OFFLINE_DATES_BANNER_LINK_URL";
    }

    interface CHAT {
        String ON = "CHAT_ON";
        String MESSAGE = "CHAT_MESSAGE";
        String MESSAGE_ID = "CHAT_MESSAGE_ID";
        String MESSAGE_TYPE = "CHAT_MESSAGE_TYPE";
        String NEW_MESSAGE = "NEW_MESSAGE";
        String NEW_MESSAGE_EVENT = "NEW_MESSAGE_EVENT";
        String READ_MESSAGE_EVENT = "READ_MESSAGE_EVENT";
        String RESENT_STICKER = "RESENT_STICKER";
        String STICKER_COLLECTION = "STICKER_COLLECTION";
        String IS_UNLIMITED = "IS_UNLIMITED";
        String FREE_LIMIT_PER_DAY = "FREE_LIMIT_PER_DAY";
        String LATEST_LOAD_COLLECTION = "LATEST_LOAD_COLLECTION";
    }

    interface COIN {
        String MY_COIN = "MY_COIN";
        String PRICE_FEATURED_PROFILE = "PRICE_FEATURED_PROFILE";
        String PRICE_MORE_MATCHES = "PRICE_MORE_MATCHES";
        String PRICE_UNLIMITED_MESSAGE = "PRICE_UNLIMITED_MESSAGE";
        String PRICE_FEATURED_POST = "PRICE_FEATURED_POST";
        String PRICE_FACEBOOK_MUTAUL_FRIENDS = "PRICE_FACEBOOK_MUTAUL_FRIENDS";
        String IS_SUBSCRIPTION = "coin_is_subscription";
    }

    interface CACHE {
        /**
         * Each value repeats its constant name, which keeps the three keys distinct from one
         * another.
         */
        String KEY_MY_FAVORITES_FRIENDS = "KEY_MY_FAVORITES_FRIENDS";
        String KEY_MY_FRIENDS = "KEY_MY_FRIENDS";
        String KEY_MY_VISITORS = "KEY_MY_VISITORS";
    }
}
