/*
 * Turns server JSON replies into the app's model objects, one to* method per model, each reading
 * that object's keys through the shared getters getString, getInt, getBoolean, getDouble, getDate
 * and getLocale. These getters fall back to "", 0, false or null when a key is missing, null or of
 * the wrong type, so a partial reply still yields a filled model. isSuccess, getResponseCode and
 * getErrorMessage read the "respInfo" envelope that wraps a reply. toUserProfile also builds lists
 * from nested arrays. The "respInfo" lookups and those arrays let JSONException escape. getDate
 * parses text timestamps with the jsonDate field and resets its time zone on each call, so that
 * formatter is state shared by all calls on one instance.
 */
package com.dalviza.avalable.services;

import com.dalviza.avalable.model.AchievementItem;
import com.dalviza.avalable.model.BlockedItem;
import com.dalviza.avalable.model.ChatMessageItem;
import com.dalviza.avalable.model.CheckPresence;
import com.dalviza.avalable.model.CoinsItem;
import com.dalviza.avalable.model.FeaturedProfileItem;
import com.dalviza.avalable.model.FeedCommentItem;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.FeedLikeItem;
import com.dalviza.avalable.model.FriendItem;
import com.dalviza.avalable.model.MatchInterestItem;
import com.dalviza.avalable.model.MatchesItem;
import com.dalviza.avalable.model.MatchingAnswer;
import com.dalviza.avalable.model.NearbyItem;
import com.dalviza.avalable.model.NotificationItem;
import com.dalviza.avalable.model.OfflineDatesBanner;
import com.dalviza.avalable.model.PhotoItem;
import com.dalviza.avalable.model.QuestionsItem;
import com.dalviza.avalable.model.StickerCollectionItem;
import com.dalviza.avalable.model.StickerItem;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.model.UserSearch;
import com.dalviza.avalable.model.Visitor;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Used only by getDate, which sets its time zone for each timestamp: UTC for one ending in
     * "Z", else the device's. "kk" is the 1-24 hour field.
     */
    SimpleDateFormat jsonDate = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",
            Locale.US);

    public JSONUtils() {

    }

    /**
     * Compares the code as text, so only "200" counts as success. A missing "respInfo", a missing
     * code or a null json throws inside the try, and the catch turns that into false.
     */
    public boolean isSuccess(JSONObject json) {
        try {
            String code = json.getJSONObject("respInfo").getString("code");
            return "200".equals(code);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The distance is kept as text here, while toNearbyItem reads "distance" as a double. Dates go
     * through getDate, so a missing or unparseable "created_at" or "updated_at" leaves null.
     */
    public FeedItem toFeedItem(JSONObject json) {
        FeedItem model = new FeedItem();
        model.setFeedId(getString(json, "feed_id"));
        model.setFeedPhotoUrl(getString(json, "feed_photo_url"));
        model.setLikeCount(getInt(json, "like_count"));
        model.setCommentCount(getInt(json, "comment_count"));
        model.setContent(getString(json, "content"));
        model.setPrivacy(getString(json, "privacy"));
        model.setMyLike(getBoolean(json, "my_like"));
        model.setMyComment(getBoolean(json, "my_comment"));
        model.setDistance(getString(json, "distance"));
        model.setOwnerId(getString(json, "owner_id"));
        model.setOwnerName(getString(json, "owner_name"));
        model.setOwnerProfileImg(getString(json, "owner_profile_img"));
        model.setCreatedAt(getDate(json, "created_at"));
        model.setUpdatedAt(getDate(json, "updated_at"));
        model.setFeaturedPost(getBoolean(json, "featured_post"));
        model.setVerifiedProfile(getBoolean(json, "verified_profile"));

        return model;
    }

    public FriendItem toFriendItem(JSONObject json) {
        FriendItem item = new FriendItem();
        item.setUserId(getString(json, "user_id"));
        item.setName(getString(json, "name"));
        item.setUserProfileImageUrl(getString(json, "user_profile_image_url"));
        // When "created_at" is absent the setter is never called, so FriendItem keeps its own
        // default rather than being set to the null getDate would return.
        if (json.has("created_at")) {
            item.setCreatedAt(getDate(json, "created_at"));
        }

        return item;
    }

    /**
     * Gender is a number; its meaning is defined outside this class. The birthdate may be epoch
     * seconds or a date string, as getDate accepts.
     */
    public Visitor toVisitor(JSONObject json) {
        Visitor item = new Visitor();
        item.setUserId(getString(json, "user_id"));
        item.setName(getString(json, "name"));
        item.setUserProfileImageUrl(getString(json, "user_profile_image_url"));
        item.setGender(getInt(json, "gender"));
        item.setBirthdate(getDate(json, "birthdate"));
        return item;
    }

    public BlockedItem toBlockedItem(JSONObject json) {
        BlockedItem item = new BlockedItem();
        item.setUserId(getString(json, "user_id"));
        item.setName(getString(json, "name"));
        item.setUserProfileImageUrl(getString(json, "user_profile_image_url"));
        item.setBlockSince(getDate(json, "block_since"));

        return item;
    }

    /**
     * Distance and coordinates are doubles that default to 0 when missing. The country becomes a
     * country-only Locale through getLocale, or null if empty.
     */
    public NearbyItem toNearbyItem(JSONObject json) {

        NearbyItem model = new NearbyItem();
        model.setUserId(getString(json, "user_id"));
        model.setName(getString(json, "name"));
        model.setUserProfileImageUrl(getString(json, "user_profile_image_url"));
        model.setDistance(getDouble(json, "distance"));
        model.setLatitude(getDouble(json, "latitude"));
        model.setLongitude(getDouble(json, "longitude"));
        model.setBirthdate(getDate(json, "birthdate"));
        model.setGender(getInt(json, "gender"));
        model.setScore(getInt(json, "score"));
        model.setCity(getString(json, "city"));
        model.setCountry(getLocale(json, "country"));

        return model;
    }

    /**
     * Every scalar field goes through the lenient getters, so a missing key only leaves a default.
     * Only the two nested arrays at the end can throw JSONException.
     */
    public UserProfile toUserProfile(JSONObject json) throws JSONException {

        UserProfile model = new UserProfile();

        model.setIsViewMutualFriend(getString(json, "is_view_mutual_friend"));
        model.setUserId(getString(json, "user_id"));
        model.setFollowCount(getInt(json, "follow_count"));
        model.setAuthenticationToken(getString(json, "auth_token"));
        // The same key is read again further down into the same setter, with the same result.
        model.setVerifiedProfile(getInt(json, "user_verified_profile_status"));
        model.setVerifiedProfileSince(getDate(json,
                "user_verified_profile_date"));

        // The matching answers stay one raw string here; toMatchingAnswer is the per-item parser
        // for answer objects.
        model.setMatchingAnswers(getString(json, "user_matching_answers"));
        model.setDrinking(getInt(json, "user_drinking"));
        model.setSharePostToFacebook(getBoolean(json,
                "user_is_share_post_to_facebook"));
        model.setBloodType(getInt(json, "user_blood_type"));
        model.setCity(getString(json, "user_city"));
        model.setLookingFor(getInt(json, "user_looking_for"));
        model.setReligion(getInt(json, "user_religion"));
        // This reads the same key as the date above, but as an int. Epoch seconds give that
        // number. A date string that is not numeric makes getInt fail and return 0.
        model.setVerifiedProfileSent(getInt(json,
                "user_verified_profile_date"));
        model.setUnlimitedMessage(getBoolean(json, "is_unlimited_message"));
        model.setUsername(getString(json, "user_display_name"));
        model.setHeight(getInt(json, "user_height"));
        model.setSharePostToTwitter(getBoolean(json,
                "user_is_share_post_to_twitter"));
        model.setPhoneNo(getString(json, "user_phone_no"));
        model.setZodiacSign(getInt(json, "user_zodiac_sign"));
        model.setGender(getInt(json, "user_gender"));
        model.setPlatform(getInt(json, "user_platform"));
        model.setMatchesPage(getInt(json, "user_matches_page"));
        model.setNotificationLikePost(getBoolean(json,
                "user_notification_like_post"));
        model.setJob(getInt(json, "user_job"));
        // "user_status_msg" is read twice: here as an int, which is 0 unless the value is numeric,
        // and below as text for setStatusUpdate.
        model.setUserStatus(getInt(json, "user_status_msg"));
        model.setEmail(getString(json, "user_email"));
        model.setNotificationCommentPost(getBoolean(json,
                "user_notification_comment_post"));
        model.setFacebookId(getString(json, "user_facebook_id"));
        model.setNotificationChatMessage(getBoolean(json,
                "user_notification_chat_message"));
        model.setProfileImageUrl(getString(json, "user_image_profile"));
        model.setCoverImageUrl(getString(json, "user_image_cover"));
        model.setLocale(getString(json, "user_locale"));
        model.setEducation(getInt(json, "user_education"));
        model.setVerifiedProfile(getInt(json, "user_verified_profile_status"));
        model.setCompleteProfile(getBoolean(json, "user_is_complete_profile"));
        model.setSmoking(getInt(json, "user_smoking"));
        model.setName(getString(json, "user_full_name"));
        model.setBirthdate(getDate(json, "user_birthdate"));
        model.setLikeUsOnFacebook(getBoolean(json,
                "user_is_like_us_on_facebook"));
        // "user_country" is stored both as the raw code string here and as a Locale built from it
        // further down.
        model.setIsoCountry(getString(json, "user_country"));
        model.setFacebookToken(getString(json, "user_facebook_token"));
        model.setFriendStatus(getInt(json, "friend_status"));
        model.setBodyType(getInt(json, "user_body_type"));
        model.setCoin(getInt(json, "user_coins"));
        model.setAnnualIncome(getInt(json, "user_annual_income"));
        model.setRelationship(getInt(json, "user_relationship"));
        model.setFollowUsOnTwitter(getBoolean(json,
                "user_is_follow_us_on_twitter"));
        model.setStatusUpdate(getString(json, "user_status_msg"));
        model.setNotificationFriendRequest(getBoolean(json,
                "user_notification_friend_request"));
        model.setCountry(getLocale(json, "user_country"));
        // Only a value of 1 marks the user as followed; a missing key reads as 0, so false.
        model.setFollow(getInt(json, "is_follow") == 1);
        model.setENotificationCommentOnPost(getBoolean(json, "is_email_comment"));
        model.setENotificationLikeOnPost(getBoolean(json, "is_email_like"));
        model.setENotificationNewMatches(getBoolean(json, "is_email_matches"));
        model.setENotificationNewMsg(getBoolean(json, "is_email_chat"));
        model.setENotificationPopularPost(getBoolean(json, "is_email_popular"));
        model.setENotificationReqFriend(getBoolean(json, "is_email_friend_request"));
        model.setInviteFacebookFriendsList(getString(json, "invite_facebook_friends_list"));
        model.setVerifiedIdImageUpdatedAt(getDate(json, "verified_id_image_updated_at"));
        model.setLastSignInIp(getString(json, "user_current_ip"));
        model.set_classname(getString(json, "_classname"));
        model.setVerifiedIdImageFileSize(getInt(json, "verified_id_image_file_size"));
        model.setVerifiedProfileImageUpdatedAt(getDate(json, "verified_profile_image_updated_at"));
        model.setResetPasswordSentAt(getDate(json, "reset_password_sent_at"));
        model.setFeaturedProfileCreatedAt(getDate(json, "featured_profile_created_at"));
        model.setCoverImageFileName(getString(json, "cover_image_file_name"));
        model.setCoverImageFileSize(getInt(json, "cover_image_file_size"));
        model.setProfileImageContentType(getString(json, "profile_image_content_type"));
        model.setRememberCreatedAt(getDate(json, "remember_created_at"));
        model.setVerifiedIdImageContentType(getString(json, "verified_id_image_content_type"));
        model.setString(getString(json, "String"));
        model.setDeviceUuid(getString(json, "device_uuid"));
        model.setUpdatedAt(getDate(json, "updated_at"));
        model.setProfileImageFileName(getString(json, "profile_image_file_name"));
        model.setCountLoginForCoins(getInt(json, "count_login_for_coins"));
        model.setEmailSubscribe(getInt(json, "email_subscribe"));
        model.setLastCoinTransactionId(getString(json, "last_coin_transaction_id"));
        model.setLastSignInAt(getDate(json, "last_sign_in_at"));
        model.setResetPasswordToken(getString(json, "reset_password_token"));
        model.setProfileImageUpdatedAt(getDate(json, "profile_image_updated_at"));
        model.setVerifiedProfileImageFileSize(getInt(json, "verified_profile_image_file_size"));
        model.setVerifiedIdImageFileName(getString(json, "verified_id_image_file_name"));
        model.setProfileImageFileSize(getInt(json, "profile_image_file_size"));
        model.setCurrentSignInIp(getString(json, "current_sign_in_ip"));
        model.setEncryptedPassword(getString(json, "encrypted_password"));
        model.setCoverImageUpdatedAt(getDate(json, "cover_image_updated_at"));
        model.setSignInCount(getInt(json, "sign_in_count"));
        model.setAdmin(getBoolean(json, "admin"));
        model.setCurrentSignInAt(getDate(json, "current_sign_in_at"));
        model.setCoverImageContentType(getString(json, "cover_image_content_type"));
        model.setMatchesScore(getInt(json, "matches_score"));
        model.setOnlineStatus(getString(json, "online_status"));
        model.setCreatedAt(getDate(json, "created_at"));
        model.setVerifiedProfileImageContentType(getString(json, "verified_profile_image_content_type"));
        model.setVerifiedProfileImageFileName(getString(json, "verified_profile_image_file_name"));
        model.setLimitMessageFreePerDay(getInt(json, "limit_message_free_per_day"));
        model.setFacebookMutualFriendsCount(getInt(json, "facebook_mutual_friends_count"));
        model.setMatchInterestCount(getInt(json, "match_interest_count"));

        // has() is also true when the key holds a JSON null, and then getJSONArray throws
        // JSONException out of this method.
        if (json.has("facebook_mutual_friends")) {
            JSONArray array = json.getJSONArray("facebook_mutual_friends");
            List<FriendItem> list = new ArrayList<FriendItem>();
            // The mutual-friend entries use the keys "id" and "image" rather than toFriendItem's
            // "user_id" and "user_profile_image_url", so they are built inline instead of with
            // toFriendItem.
            for (int i = 0; i < array.length(); i++) {
                JSONObject js = array.getJSONObject(i);
                FriendItem f = new FriendItem();
                f.setName(getString(js, "name"));
                f.setUserId(getString(js, "id"));
                f.setUserProfileImageUrl(getString(js, "image"));
                list.add(f);
            }
            model.setFacebookMutualFriendsList(list);
        }

        // Absent arrays leave the lists unset. Each element here must be an object, or
        // getJSONObject throws.
        if (json.has("match_interest")) {
            JSONArray array = json.getJSONArray("match_interest");
            List<MatchInterestItem> list = new ArrayList<MatchInterestItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject js = array.getJSONObject(i);
                MatchInterestItem m = new MatchInterestItem();
                m.setId(getString(js, "id"));
                m.setName(getString(js, "name"));
                m.setImage(getString(js, "image"));
                m.setCategory(getString(js, "category"));
                m.setCreatedTime(getDate(js, "created_time"));
                list.add(m);
            }
            model.setMatchInterestList(list);
        }

        return model;
    }

    /**
     * Each flag defaults to false when its key is missing, so a reply without a field reads as
     * "not present".
     */
    public CheckPresence toCheckPresence(JSONObject json) {
        CheckPresence model = new CheckPresence();
        model.setUsernamePresence(getBoolean(json, "username_presence"));
        model.setEmailPresence(getBoolean(json, "email_presence"));
        model.setFacebookIdPresence(getBoolean(json, "facebook_id_presence"));
        return model;
    }

    public MatchingAnswer toMatchingAnswer(JSONObject json) {
        MatchingAnswer model = new MatchingAnswer();
        model.setQuestion(getString(json, "question"));
        model.setMyAnswer(getString(json, "my_answer"));
        model.setFriendAnswer(getString(json, "friend_answer"));
        return model;
    }

    public FeedCommentItem toFeedCommentItem(JSONObject json) {

        // Logs once per comment converted, so a long comment list logs one line per item.
        Log.i("JSONUtils", "toFeedCommentItem");

        FeedCommentItem model = new FeedCommentItem();
        model.setContent(getString(json, "content"));
        model.setCommentId(getString(json, "comment_id"));
        model.setOwnerName(getString(json, "owner_name"));
        model.setOwnerProfileImg(getString(json, "owner_profile_img"));
        model.setOwnerId(getString(json, "owner_id"));
        model.setCreatedAt(getDate(json, "created_at"));
        model.setUpdatedAt(getDate(json, "updated_at"));
        return model;
    }

    public MatchesItem toMatchesItem(JSONObject json) {
        MatchesItem model = new MatchesItem();
        model.setUserProfileImageUrl(getString(json, "user_profile_image_url"));
        model.setName(getString(json, "name"));
        model.setBirthdate(getDate(json, "birthdate"));
        model.setScore(getInt(json, "score"));
        model.setUserId(getString(json, "user_id"));
        model.setGender(getInt(json, "gender"));
        model.setCity(getString(json, "city"));
        // The "country" key becomes a country-only Locale via getLocale, stored through setLocale.
        model.setLocale(getLocale(json, "country"));
        return model;
    }

    public PhotoItem toPhotoItem(JSONObject json) {
        PhotoItem model = new PhotoItem();
        model.setPhotoId(getString(json, "img_id"));
        model.setPhotoUrl(getString(json, "img_url"));
        return model;
    }

    public QuestionsItem toQuestionsItem(JSONObject json) {
        QuestionsItem model = new QuestionsItem();
        model.setAnswerSecond(getString(json, "answer_second"));
        model.setAnswerFirst(getString(json, "answer_first"));
        model.setLocale(getString(json, "locale"));
        model.setQuestion(getString(json, "question"));
        // Question ids are ints and read as 0 when missing or not numeric.
        model.setQuestionId(getInt(json, "question_id"));
        return model;
    }

    public FeaturedProfileItem toFeaturedProfile(JSONObject json) {
        FeaturedProfileItem model = new FeaturedProfileItem();

        model.setUserId(getString(json, "user_id"));
        model.setName(getString(json, "name"));
        model.setGender(getInt(json, "gender"));
        model.setBirthdate(getDate(json, "birthdate"));
        model.setCity(getString(json, "city"));
        model.setScore(getInt(json, "score"));
        // Only the number 1 marks a featured profile. A missing key, 0, or any value getInt cannot
        // read gives false.
        model.setFeaturedProfile(getInt(json, "is_featured_profile") == 1);
        model.setUserProfileImageUrl(getString(json, "user_profile_image_url"));
        model.setCountry(getLocale(json, "country"));

        return model;
    }

    /**
     * An ISO country code such as "JP" becomes a Locale with that country and an empty language.
     * An empty string, a missing key or a value that reads as the text "null" gives null.
     */
    private Locale getLocale(JSONObject json, String key) {
        String country = getString(json, key);
        if (!Utils.empty(country)) {
            return new Locale("", country);
        } else {
            return null;
        }
    }

    /**
     * A missing key and a JSON null both take the isNull branch and stay false without any
     * exception.
     */
    public boolean getBoolean(JSONObject json, String key) {
        boolean result = false;
        try {
            if (!json.isNull(key)) {
                result = json.getBoolean(key);
            }
        } catch (Exception e) {
            // Values sent as 0/1 instead of true/false
            result = (getInt(json, key) == 1);
        }
        // When the value is not a boolean, getBoolean throws and the catch retries it as a number.
        // For example 1 gives true, while 0, 2 or anything getInt cannot read give false.
        return result;
    }

    /**
     * All failures, including a missing key or a null json, are swallowed and give "". The result
     * then passes through nullToEmpty.
     */
    public String getString(JSONObject json, String key) {
        String s = "";
        try {
            s = nullToEmpty(json.getString(key));
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Empty or whitespace-only text and the word "null" in any case all become "", so callers can
     * test for emptiness alone. Other text is returned untrimmed, so " a " stays " a ".
     */
    public String nullToEmpty(String s) {
        if (s == null || s.trim().length() == 0) {
            return "";
        } else if ("null".equalsIgnoreCase(s)) {
            return "";
        }
        return s;
    }

    /**
     * Returns 0 for a missing key, a JSON null or a value that cannot be read as a number, with no
     * logging. Callers cannot tell a real 0 from a missing one.
     */
    public double getDouble(JSONObject json, String key) {
        try {
            if (!json.isNull(key)) {
                return json.getDouble(key);
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Same defaults as getDouble. getDate relies on this returning 0 for non-numeric text such as
     * "2014-05-01", which then sends it to the text branch.
     */
    public int getInt(JSONObject json, String key) {
        try {
            if (!json.isNull(key)) {
                return json.getInt(key);
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Same defaults as getInt, but a failed conversion is logged instead of being silent.
     */
    public long getLong(JSONObject json, String key) {
        try {
            if (!json.isNull(key)) {
                return json.getLong(key);
            }
        } catch (Exception e) {
            Log.e("JSON", e);
        }
        return 0;
    }

    /**
     * Accepts three forms: positive epoch seconds, a ten-character "yyyy-MM-dd" date, or a
     * timestamp with a "T". Any other form, a zero or negative number, a missing key or a parse
     * error gives null.
     */
    public Date getDate(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key)) {
                // Numeric values are seconds since the epoch
                int time = getInt(json, key);
                // A value of 0 or less is not treated as epoch time and falls through to the text
                // checks.
                if (time > 0) {
                    // Milliseconds are made by appending "000" to the seconds' text: 1400000000
                    // becomes "1400000000000", so this is 1400000000 × 1000 without int overflow.
                    return new Date(Long.valueOf(time + "000"));
                }

                // Reached only when the value was not a positive number. getString gives "" for a
                // missing value, which then returns null.
                String timeString = getString(json, key);

                if (Utils.empty(timeString))
                    return null;
                // Only the length is checked before parsing; a ten-character string that does not
                // match the pattern throws, is logged below and gives null.
                if (timeString.length() == 10) {
                    // A date such as "2014-05-01", at midnight in the device's time zone.
                    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(timeString);
                } else if (timeString.indexOf("T") > 0) {
                    // An ISO timestamp such as "2014-05-01T10:20:30Z" becomes "2014-05-01
                    // 10:20:30", which matches jsonDate's pattern, read in UTC for the "Z".
                    jsonDate.setTimeZone(timeString.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
                    timeString = timeString.replace("T", " ").replace("Z", "");

                    // Cuts the text to "yyyy-MM-dd HH:mm:ss" length, dropping fractional seconds:
                    // "2014-05-01 10:20:30.123" becomes "2014-05-01 10:20:30". Any offset after
                    // the seconds is dropped too, and without a trailing "Z" the time is read in
                    // the device's zone.
                    if (timeString.length() >= 19) {
                        timeString = timeString.substring(0, 19);
                    }

                    // Uses the shared formatter whose time zone was just set above, so the zone
                    // choice and this parse belong together.
                    return jsonDate.parse(timeString);
                }

            }
        } catch (Exception e) {
            // Parse failures are logged and the method falls through to return null rather than
            // throwing.
            Log.e("JSON", e);
        }
        return null;
    }

    /**
     * Unlike isSuccess, a missing "respInfo" throws JSONException to the caller. A missing or
     * non-numeric code gives 0.
     */
    public int getResponseCode(JSONObject json) throws JSONException {
        return getInt(json.getJSONObject("respInfo"), "code");
    }

    /**
     * Returns "" when "msg" is missing, but throws JSONException when "respInfo" itself is
     * missing.
     */
    public String getErrorMessage(JSONObject json) throws JSONException {
        return getString(json.getJSONObject("respInfo"), "msg");
    }

    public NotificationItem toNotificationItem(JSONObject json)
            throws JSONException {
        NotificationItem model = new NotificationItem();
        model.setMessage(getString(json, "message"));
        model.setId(getString(json, "id"));
        model.setContentId(getString(json, "content_id"));
        model.setCreatedAt(getDate(json, "created_at"));
        // The server's "acknowledge" flag becomes the read flag; it may arrive as a boolean or as
        // 0/1, as getBoolean handles both.
        model.setReadFlag(getBoolean(json, "acknowledge"));
        model.setNotificationType(getInt(json, "type"));
        model.setUserImg(getString(json, "photo"));
        model.setName(getString(json, "name"));
        return model;
    }

    public ChatMessageItem toChatMessageItem(JSONObject json) {
        ChatMessageItem model = new ChatMessageItem();
        model.setMessageId(getString(json, "message_id"));
        model.setMessage(getString(json, "message"));
        model.setOwnerId(getString(json, "owner_id"));
        // "read_flag" may be true/false or 0/1. Missing send or read times give null dates.
        model.setReadFalg(getBoolean(json, "read_flag"));
        model.setSendAt(getDate(json, "sent_at"));
        model.setReadAt(getDate(json, "read_at"));
        model.setUserId(getString(json, "user_id"));
        model.setMessageType(getInt(json, "message_type"));
        return model;
    }

    /**
     * Builds a StickerCollectionItem from a store entry. The "price" field is a whole number of
     * coins. Ownership is true only when "is_buy" is 1.
     */
    public StickerCollectionItem toStickerStoreItem(JSONObject json) {
        StickerCollectionItem model = new StickerCollectionItem();
        model.setCollectionId(getString(json, "collection_id"));
        model.setName(getString(json, "name"));
        model.setCoins(getInt(json, "price"));
        model.setClipArtURL(getString(json, "image_url"));
        model.setBuy(getInt(json, "is_buy") == 1);
        return model;
    }

    public StickerItem toStickerItem(JSONObject json) {
        StickerItem model = new StickerItem();
        model.setStickerId(getString(json, "sticker_id"));
        // The full-size and thumbnail images come from separate keys; either is "" when absent.
        model.setClipArtURL(getString(json, "image_url_full"));
        model.setThumbnailURL(getString(json, "image_url_thumb"));
        return model;
    }

    /**
     * The price stays text as sent, while the coin amount is an int. Renewal is on only when
     * "is_renew" is 1.
     */
    public CoinsItem toCoinsItem(JSONObject json) {
        CoinsItem model = new CoinsItem();
        model.setProductId(getString(json, "product_id"));
        model.setCoins(getInt(json, "coins"));
        model.setPrice(getString(json, "price"));
        model.setDescription(getString(json, "description"));
        model.setReNew(getInt(json, "is_renew") == 1);
        return model;
    }

    public AchievementItem toAchievementItem(JSONObject json) {
        AchievementItem model = new AchievementItem();
        model.setName(getString(json, "name"));
        model.setDetail(getString(json, "detail"));
        // The flag may arrive as a boolean or as 0/1, as getBoolean handles both. Both icon URLs
        // are kept so the caller can pick the active or inactive one.
        model.setFlag(getBoolean(json, "flag"));
        model.setCoins(getInt(json, "coins"));
        model.setIconUrl(getString(json, "icon_url"));
        model.setIconUrlActive(getString(json, "icon_url_active"));
        model.setKey(getString(json, "key"));
        return model;
    }

    /**
     * Country is turned into a Locale by getLocale, so an empty country gives null rather than an
     * empty Locale.
     */
    public UserSearch toUserSearch(JSONObject json) {
        UserSearch model = new UserSearch();
        model.setUserId(getString(json, "user_id"));
        model.setName(getString(json, "name"));
        model.setGender(getInt(json, "gender"));
        model.setBirthdate(getDate(json, "birthdate"));
        model.setCity(getString(json, "city"));
        model.setCountry(getLocale(json, "country"));
        model.setUserProfileImageUrl(getString(json, "user_profile_image_url"));

        return model;
    }

    /**
     * A like's "owner_*" keys map onto the user fields, so the owner of the like is the user this
     * item shows.
     */
    public FeedLikeItem toLikeItem(JSONObject json) {
        FeedLikeItem item = new FeedLikeItem();
        item.setUserId(getString(json, "owner_id"));
        item.setName(getString(json, "owner_name"));
        item.setUserProfileImageUrl(getString(json, "owner_profile_img"));
        item.setCreatedAt(getDate(json, "created_at"));

        item.setCity(getString(json, "city"));
        item.setGender(getInt(json, "gender"));
        item.setBirthdate(getDate(json, "birthdate"));

        return item;
    }

    /**
     * The banner path from the reply is appended to bannerAssetUrl by plain string concatenation.
     * For example a prefix "base/" and "x.png" give "base/x.png". A missing banner leaves just the
     * prefix, and a null prefix becomes the text "null".
     */
    public OfflineDatesBanner toOfflineDatesBanner(JSONObject json, String bannerAssetUrl) {
        OfflineDatesBanner model = new OfflineDatesBanner();
        model.setOfflineLink(getString(json, "offline_link"));
        model.setOfflineBanner(bannerAssetUrl + getString(json, "offline_banner"));
        return model;
    }

}
