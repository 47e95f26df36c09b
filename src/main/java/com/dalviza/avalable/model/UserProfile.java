/*
 * Holds one user's profile as a plain mutable data object, with a private field and a public
 * getter and setter for each value. No constructor is declared, so Java supplies a no-argument
 * one: booleans start false, ints start 0, and every reference, including the Dates and Lists,
 * starts null. Each setter stores its argument as given, with no checks or conversions. Each
 * getter returns the stored value or reference itself, not a copy. No method reads or updates one
 * field from another. Paired values, such as a count beside a list or a Locale beside country and
 * locale strings, stay in step only if callers set both.
 */
package com.dalviza.avalable.model;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * There is no equals, hashCode or toString override, so two profiles holding the same values are
 * still unequal unless they are the same object. No method here ties any field to another.
 */
public class UserProfile {
    /**
     * The field is named admin, but its setter's parameter is named isAdmin. Code that matches
     * field names against accessor names will see them pair up differently from the is-prefixed
     * flags below.
     */
    private boolean admin;
    /**
     * This field keeps the is prefix in its own name, and its getter has the identical name
     * isFollow. The field and the method coexist because Java keeps field names and method names
     * in separate namespaces.
     */
    private boolean isFollow;
    /**
     * This value is an int, not a boolean, so it can carry more than two states. It reads 0 until
     * something sets it.
     */
    private int verifiedProfile;
    /**
     * Every Date field here holds a mutable java.util.Date reference. A caller that changes a Date
     * obtained from a getter changes this profile's value as well, because the getters return the
     * stored object.
     */
    private Date coverImageUpdatedAt;
    private Date createdAt;
    private Date currentSignInAt;
    private Date lastSignInAt;
    private Date profileImageUpdatedAt;
    private Date updatedAt;
    /**
     * The int fields from here onward read 0 until set. The class itself cannot tell an unset
     * value from one deliberately set to 0.
     */
    private int annualIncome;
    private int bloodType;
    private int bodyType;
    private int coverImageFileSize;
    private int drinking;
    private int education;
    private int friendStatus;
    private int gender;
    private int job;
    private int lookingFor;
    private int matchesScore;
    private int profileImageFileSize;
    private int relationship;
    private int religion;
    private int signInCount;
    private int smoking;
    private int zodiacSign;
    /**
     * Underscore-prefixed name, kept as is; its accessors are get_classname and set_classname, so
     * tools deriving property names from accessors see the underscore too.
     */
    private String _classname;
    /**
     * Held as a plain String and returned exactly as stored; nothing in the class changes it on
     * set or get.
     */
    private String authenticationToken;
    /**
     * Unlike the neighbouring String fields, this is a Date, so its getter hands back the same
     * mutable object it holds.
     */
    private Date birthdate;
    private String city;
    private String coverImageContentType;
    private String coverImageFileName;
    private String coverImageUrl;
    private String currentSignInIp;
    private String email;
    private String encryptedPassword;
    private String facebookId;
    /**
     * Stored as an int. The class applies no unit or range, so any int, including negatives, is
     * accepted.
     */
    private int height;
    private String lastSignInIp;
    /**
     * A single String, not a list. Any structure inside it is up to the code that writes and reads
     * it.
     */
    private String matchingAnswers;
    private String name;
    private String onlineStatus;
    private String phoneNo;
    private String profileImageContentType;
    private String profileImageFileName;
    private String profileImageUrl;
    private Date rememberCreatedAt;
    private Date resetPasswordSentAt;
    private String resetPasswordToken;
    private String statusUpdate;
    private String userId;
    private String username;
    private String verifiedIdImageContentType;
    private String verifiedIdImageFileName;
    private int verifiedIdImageFileSize;
    private Date verifiedIdImageUpdatedAt;
    private String verifiedProfileImageContentType;
    private String verifiedProfileImageFileName;
    private int verifiedProfileImageFileSize;
    private Date verifiedProfileImageUpdatedAt;
    /**
     * An int like verifiedProfile, not a boolean, and it is independent of it; setting one never
     * changes the other.
     */
    private int verifiedProfileSent;
    private Date verifiedProfileSince;
    /**
     * Although the name ends in List, this field is a single String, unlike the List fields
     * further down.
     */
    private String inviteFacebookFriendsList;
    private boolean isSharePostToFacebook;
    private boolean isUnlimitedMessage;
    /**
     * This field is of type String and is itself named String. Where a declaration expects a type,
     * that word still means java.lang.String. Where an expression appears in this class, Java
     * resolves a bare String to this field first, because a variable in scope takes precedence
     * over a type with the same simple name.
     */
    private String String;
    private boolean isSharePostToTwitter;
    /**
     * An int code with no mapping defined here; it starts at 0.
     */
    private int platform;
    private int matchesPage;
    private int userStatus;
    private int countLoginForCoins;
    private int emailSubscribe;
    private String lastCoinTransactionId;
    private String deviceUuid;
    private Date featuredProfileCreatedAt;
    /**
     * A String that is unconnected to the country Locale field and to isoCountry. Changing one of
     * the three never updates the others.
     */
    private String locale;
    private boolean isCompleteProfile;
    private int limitMessageFreePerDay;
    private boolean isLikeUsOnFacebook;
    /**
     * A plain String; nothing here checks it against the country Locale.
     */
    private String isoCountry;
    private String facebookToken;
    /**
     * An int balance with no bounds. A negative value or an overflowed sum made by callers is
     * stored unchanged.
     */
    private int coin;
    private boolean isFollowUsOnTwitter;
    /**
     * A java.util.Locale kept apart from the String fields locale and isoCountry, so the three can
     * disagree.
     */
    private Locale country;
    /**
     * This count is stored separately from facebookMutualFriendsList and is not computed from that
     * list's size. It stays 0 even after a list is set, unless a caller also sets the count.
     */
    private int facebookMutualFriendsCount;
    /**
     * Starts null, not empty. Callers that iterate over it must handle null until a list has been
     * set.
     */
    private List<FriendItem> facebookMutualFriendsList;
    /**
     * Like the mutual-friends count, this value is independent of matchInterestList's size.
     */
    private int matchInterestCount;
    /**
     * Starts null. The getter returns the same List instance it holds, so additions made through
     * that reference show up here.
     */
    private List<MatchInterestItem> matchInterestList;
    /**
     * First group of notification flags. All of them start false, so a fresh profile reports every
     * one as off.
     */
    private boolean notificationCommentPost;
    private boolean notificationLikePost;
    private boolean notificationChatMessage;
    private boolean notificationSound;
    private boolean notificationFriendRequest;
    private int followCount;
    /**
     * Despite its is-style name, this holds a String, not a boolean, and its accessors are
     * getIsViewMutualFriend and setIsViewMutualFriend.
     */
    private String isViewMutualFriend;
    /**
     * Second group of notification flags. Its accessors add an E to the method names
     * (isENotificationNewMsg and so on), so the method names differ from the field names.
     */
    private boolean notificationNewMsg;
    private boolean notificationNewMatches;
    private boolean notificationReqFriend;
    /**
     * This field is separate from notificationCommentPost above; the two never affect each other.
     */
    private boolean notificationCommentOnPost;
    /**
     * This field is separate from notificationLikePost above, and each has its own accessors.
     */
    private boolean notificationLikeOnPost;
    private boolean notificationPopularPost;

    /**
     * Returns the flag as last set, or false on a fresh instance.
     */
    public boolean isAdmin() {
        return admin;
    }

    /**
     * Assigns the parameter straight to admin; the parameter's is prefix does not reach the field
     * name.
     */
    public void setAdmin(boolean isAdmin) {
        this.admin = isAdmin;
    }

    /**
     * This method shares its name with the field it returns, which works because Java resolves
     * methods and fields separately.
     */
    public boolean isFollow() {
        return isFollow;
    }

    /**
     * The field is assigned without this. because the parameter is named follow, so isFollow can
     * only mean the field here.
     */
    public void setFollow(boolean follow) {
        isFollow = follow;
    }

    public int getVerifiedProfile() {
        return verifiedProfile;
    }

    public void setVerifiedProfile(int verifiedProfile) {
        this.verifiedProfile = verifiedProfile;
    }

    /**
     * Returns the stored Date object itself, so changing it through this reference alters the
     * profile.
     */
    public Date getCoverImageUpdatedAt() {
        return coverImageUpdatedAt;
    }

    /**
     * Stores the caller's Date reference, so later changes the caller makes to that Date also show
     * up here.
     */
    public void setCoverImageUpdatedAt(Date coverImageUpdatedAt) {
        this.coverImageUpdatedAt = coverImageUpdatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getCurrentSignInAt() {
        return currentSignInAt;
    }

    public void setCurrentSignInAt(Date currentSignInAt) {
        this.currentSignInAt = currentSignInAt;
    }

    public Date getLastSignInAt() {
        return lastSignInAt;
    }

    public void setLastSignInAt(Date lastSignInAt) {
        this.lastSignInAt = lastSignInAt;
    }

    public Date getProfileImageUpdatedAt() {
        return profileImageUpdatedAt;
    }

    public void setProfileImageUpdatedAt(Date profileImageUpdatedAt) {
        this.profileImageUpdatedAt = profileImageUpdatedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Returns whatever int was last set, or 0 if no setter was called.
     */
    public int getAnnualIncome() {
        return annualIncome;
    }

    public void setAnnualIncome(int annualIncome) {
        this.annualIncome = annualIncome;
    }

    public int getBloodType() {
        return bloodType;
    }

    public void setBloodType(int bloodType) {
        this.bloodType = bloodType;
    }

    public int getBodyType() {
        return bodyType;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public int getCoverImageFileSize() {
        return coverImageFileSize;
    }

    public void setCoverImageFileSize(int coverImageFileSize) {
        this.coverImageFileSize = coverImageFileSize;
    }

    public int getDrinking() {
        return drinking;
    }

    public void setDrinking(int drinking) {
        this.drinking = drinking;
    }

    public int getEducation() {
        return education;
    }

    public void setEducation(int education) {
        this.education = education;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getJob() {
        return job;
    }

    public void setJob(int job) {
        this.job = job;
    }

    public int getLookingFor() {
        return lookingFor;
    }

    public void setLookingFor(int lookingFor) {
        this.lookingFor = lookingFor;
    }

    public int getMatchesScore() {
        return matchesScore;
    }

    public void setMatchesScore(int matchesScore) {
        this.matchesScore = matchesScore;
    }

    public int getProfileImageFileSize() {
        return profileImageFileSize;
    }

    public void setProfileImageFileSize(int profileImageFileSize) {
        this.profileImageFileSize = profileImageFileSize;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public int getReligion() {
        return religion;
    }

    public void setReligion(int religion) {
        this.religion = religion;
    }

    public int getSignInCount() {
        return signInCount;
    }

    public void setSignInCount(int signInCount) {
        this.signInCount = signInCount;
    }

    public int getSmoking() {
        return smoking;
    }

    public void setSmoking(int smoking) {
        this.smoking = smoking;
    }

    public int getZodiacSign() {
        return zodiacSign;
    }

    public void setZodiacSign(int zodiacSign) {
        this.zodiacSign = zodiacSign;
    }

    /**
     * The accessor names keep the field's leading underscore unchanged.
     */
    public String get_classname() {
        return _classname;
    }

    public void set_classname(String _classname) {
        this._classname = _classname;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCoverImageContentType() {
        return coverImageContentType;
    }

    public void setCoverImageContentType(String coverImageContentType) {
        this.coverImageContentType = coverImageContentType;
    }

    public String getCoverImageFileName() {
        return coverImageFileName;
    }

    public void setCoverImageFileName(String coverImageFileName) {
        this.coverImageFileName = coverImageFileName;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getCurrentSignInIp() {
        return currentSignInIp;
    }

    public void setCurrentSignInIp(String currentSignInIp) {
        this.currentSignInIp = currentSignInIp;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the stored String exactly as it was set; this class does no hashing or encryption of
     * its own.
     */
    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /**
     * Returns the raw int with no unit conversion.
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getLastSignInIp() {
        return lastSignInIp;
    }

    public void setLastSignInIp(String lastSignInIp) {
        this.lastSignInIp = lastSignInIp;
    }

    public String getMatchingAnswers() {
        return matchingAnswers;
    }

    public void setMatchingAnswers(String matchingAnswers) {
        this.matchingAnswers = matchingAnswers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getProfileImageContentType() {
        return profileImageContentType;
    }

    public void setProfileImageContentType(String profileImageContentType) {
        this.profileImageContentType = profileImageContentType;
    }

    public String getProfileImageFileName() {
        return profileImageFileName;
    }

    public void setProfileImageFileName(String profileImageFileName) {
        this.profileImageFileName = profileImageFileName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public Date getRememberCreatedAt() {
        return rememberCreatedAt;
    }

    public void setRememberCreatedAt(Date rememberCreatedAt) {
        this.rememberCreatedAt = rememberCreatedAt;
    }

    public Date getResetPasswordSentAt() {
        return resetPasswordSentAt;
    }

    public void setResetPasswordSentAt(Date resetPasswordSentAt) {
        this.resetPasswordSentAt = resetPasswordSentAt;
    }

    public String getResetPasswordToken() {
        return resetPasswordToken;
    }

    public void setResetPasswordToken(String resetPasswordToken) {
        this.resetPasswordToken = resetPasswordToken;
    }

    public String getStatusUpdate() {
        return statusUpdate;
    }

    public void setStatusUpdate(String statusUpdate) {
        this.statusUpdate = statusUpdate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getVerifiedIdImageContentType() {
        return verifiedIdImageContentType;
    }

    public void setVerifiedIdImageContentType(String verifiedIdImageContentType) {
        this.verifiedIdImageContentType = verifiedIdImageContentType;
    }

    public String getVerifiedIdImageFileName() {
        return verifiedIdImageFileName;
    }

    public void setVerifiedIdImageFileName(String verifiedIdImageFileName) {
        this.verifiedIdImageFileName = verifiedIdImageFileName;
    }

    public int getVerifiedIdImageFileSize() {
        return verifiedIdImageFileSize;
    }

    public void setVerifiedIdImageFileSize(int verifiedIdImageFileSize) {
        this.verifiedIdImageFileSize = verifiedIdImageFileSize;
    }

    public Date getVerifiedIdImageUpdatedAt() {
        return verifiedIdImageUpdatedAt;
    }

    public void setVerifiedIdImageUpdatedAt(Date verifiedIdImageUpdatedAt) {
        this.verifiedIdImageUpdatedAt = verifiedIdImageUpdatedAt;
    }

    public String getVerifiedProfileImageContentType() {
        return verifiedProfileImageContentType;
    }

    public void setVerifiedProfileImageContentType(String verifiedProfileImageContentType) {
        this.verifiedProfileImageContentType = verifiedProfileImageContentType;
    }

    public String getVerifiedProfileImageFileName() {
        return verifiedProfileImageFileName;
    }

    public void setVerifiedProfileImageFileName(String verifiedProfileImageFileName) {
        this.verifiedProfileImageFileName = verifiedProfileImageFileName;
    }

    public int getVerifiedProfileImageFileSize() {
        return verifiedProfileImageFileSize;
    }

    public void setVerifiedProfileImageFileSize(int verifiedProfileImageFileSize) {
        this.verifiedProfileImageFileSize = verifiedProfileImageFileSize;
    }

    public Date getVerifiedProfileImageUpdatedAt() {
        return verifiedProfileImageUpdatedAt;
    }

    public void setVerifiedProfileImageUpdatedAt(Date verifiedProfileImageUpdatedAt) {
        this.verifiedProfileImageUpdatedAt = verifiedProfileImageUpdatedAt;
    }

    public int getVerifiedProfileSent() {
        return verifiedProfileSent;
    }

    public void setVerifiedProfileSent(int verifiedProfileSent) {
        this.verifiedProfileSent = verifiedProfileSent;
    }

    public Date getVerifiedProfileSince() {
        return verifiedProfileSince;
    }

    public void setVerifiedProfileSince(Date verifiedProfileSince) {
        this.verifiedProfileSince = verifiedProfileSince;
    }

    public String getInviteFacebookFriendsList() {
        return inviteFacebookFriendsList;
    }

    /**
     * Accepts a single String, not a collection, despite the List in the name.
     */
    public void setInviteFacebookFriendsList(String inviteFacebookFriendsList) {
        this.inviteFacebookFriendsList = inviteFacebookFriendsList;
    }


    /**
     * The field and this getter share the name isSharePostToFacebook; the setter drops the prefix,
     * giving the name setSharePostToFacebook.
     */
    public boolean isSharePostToFacebook() {
        return isSharePostToFacebook;
    }

    public void setSharePostToFacebook(boolean isSharePostToFacebook) {
        this.isSharePostToFacebook = isSharePostToFacebook;
    }

    public boolean isUnlimitedMessage() {
        return isUnlimitedMessage;
    }

    /**
     * Assigns without this. because the parameter name, unlimitedMessage, differs from the field
     * name.
     */
    public void setUnlimitedMessage(boolean unlimitedMessage) {
        isUnlimitedMessage = unlimitedMessage;
    }

    public boolean isSharePostToTwitter() {
        return isSharePostToTwitter;
    }

    public void setSharePostToTwitter(boolean sharePostToTwitter) {
        isSharePostToTwitter = sharePostToTwitter;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getMatchesPage() {
        return matchesPage;
    }

    public void setMatchesPage(int matchesPage) {
        this.matchesPage = matchesPage;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public int getCountLoginForCoins() {
        return countLoginForCoins;
    }

    public void setCountLoginForCoins(int countLoginForCoins) {
        this.countLoginForCoins = countLoginForCoins;
    }

    public int getEmailSubscribe() {
        return emailSubscribe;
    }

    public void setEmailSubscribe(int emailSubscribe) {
        this.emailSubscribe = emailSubscribe;
    }

    public String getLastCoinTransactionId() {
        return lastCoinTransactionId;
    }

    public void setLastCoinTransactionId(String lastCoinTransactionId) {
        this.lastCoinTransactionId = lastCoinTransactionId;
    }

    /**
     * The return type resolves to java.lang.String, and the bare String in the return statement
     * resolves to the field.
     */
    public String getString() {
        return String;
    }

    /**
     * With no this. prefix, the left-hand String names the field, because in an expression a
     * variable in scope wins over a type with the same simple name.
     */
    public void setString(String string) {
        String = string;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public Date getFeaturedProfileCreatedAt() {
        return featuredProfileCreatedAt;
    }

    public void setFeaturedProfileCreatedAt(Date featuredProfileCreatedAt) {
        this.featuredProfileCreatedAt = featuredProfileCreatedAt;
    }

    /**
     * Returns the String field locale, not the Locale-typed country field.
     */
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * The getter mirrors the field name isCompleteProfile, and the setter takes completeProfile.
     */
    public boolean isCompleteProfile() {
        return isCompleteProfile;
    }

    public void setCompleteProfile(boolean completeProfile) {
        isCompleteProfile = completeProfile;
    }

    public int getLimitMessageFreePerDay() {
        return limitMessageFreePerDay;
    }

    public void setLimitMessageFreePerDay(int limitMessageFreePerDay) {
        this.limitMessageFreePerDay = limitMessageFreePerDay;
    }

    public boolean isLikeUsOnFacebook() {
        return isLikeUsOnFacebook;
    }

    public void setLikeUsOnFacebook(boolean likeUsOnFacebook) {
        isLikeUsOnFacebook = likeUsOnFacebook;
    }

    public String getIsoCountry() {
        return isoCountry;
    }

    public void setIsoCountry(String isoCountry) {
        this.isoCountry = isoCountry;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    /**
     * Returns the stored balance; this class never adds to it or takes from it.
     */
    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public boolean isFollowUsOnTwitter() {

        return isFollowUsOnTwitter;
    }

    public void setFollowUsOnTwitter(boolean followUsOnTwitter) {
        isFollowUsOnTwitter = followUsOnTwitter;
    }

    /**
     * Returns the stored Locale reference, which is null until setCountry is called.
     */
    public Locale getCountry() {
        return country;
    }

    public void setCountry(Locale country) {
        this.country = country;
    }

    public int getFacebookMutualFriendsCount() {
        return facebookMutualFriendsCount;
    }

    public void setFacebookMutualFriendsCount(int facebookMutualFriendsCount) {
        this.facebookMutualFriendsCount = facebookMutualFriendsCount;
    }

    /**
     * Returns the held list reference, or null. Changes made through it change this profile's
     * list.
     */
    public List<FriendItem> getFacebookMutualFriendsList() {
        return facebookMutualFriendsList;
    }

    /**
     * Stores the reference without copying it and without updating facebookMutualFriendsCount.
     */
    public void setFacebookMutualFriendsList(List<FriendItem> facebookMutualFriendsList) {
        this.facebookMutualFriendsList = facebookMutualFriendsList;
    }

    public int getMatchInterestCount() {
        return matchInterestCount;
    }

    /**
     * Sets only the count. matchInterestList is left as it was, even if its size differs.
     */
    public void setMatchInterestCount(int matchInterestCount) {
        this.matchInterestCount = matchInterestCount;
    }

    public List<MatchInterestItem> getMatchInterestList() {
        return matchInterestList;
    }

    /**
     * Stores the list reference as given. Passing null puts the field back to its starting state.
     */
    public void setMatchInterestList(List<MatchInterestItem> matchInterestList) {
        this.matchInterestList = matchInterestList;
    }

    /**
     * Reads notificationCommentPost, which is separate from the value behind
     * isENotificationCommentOnPost.
     */
    public boolean isNotificationCommentPost() {
        return notificationCommentPost;
    }

    public void setNotificationCommentPost(boolean notificationCommentPost) {
        this.notificationCommentPost = notificationCommentPost;
    }

    public boolean isNotificationLikePost() {
        return notificationLikePost;
    }

    public void setNotificationLikePost(boolean notificationLikePost) {
        this.notificationLikePost = notificationLikePost;
    }

    public boolean isNotificationChatMessage() {
        return notificationChatMessage;
    }

    public void setNotificationChatMessage(boolean notificationChatMessage) {
        this.notificationChatMessage = notificationChatMessage;
    }

    public boolean isNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(boolean notificationSound) {
        this.notificationSound = notificationSound;
    }

    public boolean isNotificationFriendRequest() {
        return notificationFriendRequest;
    }

    public void setNotificationFriendRequest(boolean notificationFriendRequest) {
        this.notificationFriendRequest = notificationFriendRequest;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    /**
     * The setter comes before its getter here. Both work on a String, so any value, including
     * null, is stored unchanged.
     */
    public void setIsViewMutualFriend(String isViewMutualFriend) {
        this.isViewMutualFriend = isViewMutualFriend;
    }

    public String getIsViewMutualFriend() {
        return isViewMutualFriend;
    }

    /**
     * The method name carries an extra E before Notification, but it reads the field
     * notificationNewMsg.
     */
    public boolean isENotificationNewMsg() {
        return notificationNewMsg;
    }

    /**
     * Writes notificationNewMsg. The E appears only in the method names and not in the field.
     */
    public void setENotificationNewMsg(boolean notificationNewMsg) {
        this.notificationNewMsg = notificationNewMsg;
    }

    public boolean isENotificationNewMatches() {
        return notificationNewMatches;
    }

    public void setENotificationNewMatches(boolean notificationNewMatches) {
        this.notificationNewMatches = notificationNewMatches;
    }

    /**
     * Reads notificationReqFriend, which is separate from notificationFriendRequest; each has its
     * own accessors.
     */
    public boolean isENotificationReqFriend() {
        return notificationReqFriend;
    }

    public void setENotificationReqFriend(boolean notificationReqFriend) {
        this.notificationReqFriend = notificationReqFriend;
    }

    public boolean isENotificationCommentOnPost() {
        return notificationCommentOnPost;
    }

    public void setENotificationCommentOnPost(boolean notificationCommentOnPost) {
        this.notificationCommentOnPost = notificationCommentOnPost;
    }

    public boolean isENotificationLikeOnPost() {
        return notificationLikeOnPost;
    }

    public void setENotificationLikeOnPost(boolean notificationLikeOnPost) {
        this.notificationLikeOnPost = notificationLikeOnPost;
    }

    /**
     * Reads notificationPopularPost, which has no counterpart in the first notification group.
     */
    public boolean isENotificationPopularPost() {
        return notificationPopularPost;
    }

    /**
     * Last setter in the class. Like all the others, it stores its argument directly.
     */
    public void setENotificationPopularPost(boolean notificationPopularPost) {
        this.notificationPopularPost = notificationPopularPost;
    }
}
