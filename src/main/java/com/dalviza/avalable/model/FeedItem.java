package com.dalviza.avalable.model;

import java.util.Date;
import java.util.List;

/**
 * Feed entry model. likeCount and commentCount are stored apart from likeList and commentList, and
 * nothing here keeps them in step, so a count can differ from its list's size. The list and Date
 * setters keep the caller's object, not a copy.
 */
public class FeedItem {

    /**
     * Feed id
     */
    private String feedId;
    /**
     * Feed image url
     */
    private String feedPhotoUrl;
    /**
     * Like count
     */
    private int likeCount;
    /**
     * Comment count
     */
    private int commentCount;
    /**
     * Feed status content
     */
    private String content;
    /**
     * Privacy settings
     */
    private String privacy;
    /**
     * My feed like
     */
    private boolean myLike;
    /**
     * My feed comment
     */
    private boolean myComment;
    /**
     * Owner id
     */
    private String ownerId;
    /**
     * Owner name
     */
    private String ownerName;
    /**
     * Owner profile image
     */
    private String ownerProfileImg;
    /**
     * Created date
     */
    private Date createdAt;
    /**
     * Updated date
     */
    private Date updatedAt;
    /**
     * Comment items
     */
    private List<FeedCommentItem> commentList;
    /**
     * Like items
     */
    private List<FeedLikeItem> likeList;
    /**
     * Feed Distance
     */
    private String distance;
    /**
     * Featured Post
     */
    private boolean featuredPost;
    /**
     * Verified Profile
     */
    private boolean verifiedProfile;


    /**
     * Get user feed id
     * @return user feed id
     */
    public String getFeedId() {
        return feedId;
    }

    /**
     * Set user feed id
     * @param feedId user feed id
     */
    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    /**
     * Get user feed photo url
     * @return user feed photo url
     */
    public String getFeedPhotoUrl() {
        return feedPhotoUrl;
    }

    /**
     * Set user feed photo url
     * @param feedPhotoUrl user feed photo url
     */
    public void setFeedPhotoUrl(String feedPhotoUrl) {
        this.feedPhotoUrl = feedPhotoUrl;
    }

    /**
     * Get user feed like count
     * @return user feed like count
     */
    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Set user feed like count
     * @param likeCount like count
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * Get user feed comment count
     * @return user feed comment count
     */
    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Set user feed comment count
     * @param commentCount feed comment count
     */
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * Get user feed status content
     * @return user feed status content
     */
    public String getContent() {
        return content;
    }

    /**
     * Get user feed distance
     * @return distance
     */
    public String getDistance() {
        return distance;
    }

    /**
     * Set user feed distance
     * @param distance distance
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Set user feed status content
     * @param content status content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Get feed privacy settings
     * @return privacy settings
     */
    public String getPrivacy() {
        return privacy;
    }

    /**
     * Set feed privacy settings
     * @param privacy privacy settings
     */
    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    /**
     * Get my like feed
     * @return my like feed
     */
    public boolean isMyLike() {
        return myLike;
    }

    /**
     * Set my like feed
     * @param myLike my feed like
     */
    public void setMyLike(boolean myLike) {
        this.myLike = myLike;
    }

    /**
     * Get my comment feed
     * @return my comment feed
     */
    public boolean isMyComment() {
        return myComment;
    }

    /**
     * Set my comment feed
     * @param myComment my comment feed
     */
    public void setMyComment(boolean myComment) {
        this.myComment = myComment;
    }

    /**
     * Get feed created user id
     * @return created user id
     */
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Set feed created user id
     * @param ownerId feed created user id
     */
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Get feed created user name
     * @return created user name
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Set feed created user name
     * @param ownerName feed created user name
     */
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Get user profile image
     * @return user profile image
     */
    public String getOwnerProfileImg() {
        return ownerProfileImg;
    }

    /**
     * Set user Profile Image
     * @param ownerProfileImg set user Profile Image
     */
    public void setOwnerProfileImg(String ownerProfileImg) {
        this.ownerProfileImg = ownerProfileImg;
    }

    /**
     * Get feed created date
     * @return created date
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Set feed created date
     * @param createdAt created date
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Get feed updated date
     * @return updated date
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Set feed updated date
     * @param updatedAt updated date
     */
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Get feed comment list
     * @return feed comment list
     */
    public List<FeedCommentItem> getCommentList() {
        return commentList;
    }

    /**
     * Set feed comment list
     * @param commentList feed comment list
     */
    public void setCommentList(List<FeedCommentItem> commentList) {
        this.commentList = commentList;
    }

    /**
     * Get feed like list
     * @return feed like list
     */
    public List<FeedLikeItem> getLikeList() {
        return likeList;
    }

    /**
     * Set feed like list
     * @param likeList feed like list
     */
    public void setLikeList(List<FeedLikeItem> likeList) {
        this.likeList = likeList;
    }

    /**
     * get user is featured post
     * @return is featured post
     */
    public boolean isFeaturedPost() {
        return featuredPost;
    }

    /**
     * Set featured post
     * @param featuredPost set is featured post
     */
    public void setFeaturedPost(boolean featuredPost) {
        this.featuredPost = featuredPost;
    }

    /**
     * get is verified profile
     * @return is verified profile
     */
    public boolean isVerifiedProfile() {
        return verifiedProfile;
    }

    /**
     * Set user verified profile
     * @param verifiedProfile set is verified profile
     */
    public void setVerifiedProfile(boolean verifiedProfile) {
        this.verifiedProfile = verifiedProfile;
    }

    /**
     * Two items match when their feed ids are equal, and no other field is compared. A match also
     * overwrites the like count, comment count, myLike and myComment of this item with the
     * argument's values, so calling equals changes this object. Subclasses may override this;
     * OfflineDatesBanner matches on type alone.
     */
    @Override
    public boolean equals(Object o) {

        // The argument must be a FeedItem or a subclass. Any other type throws ClassCastException
        // here, and null passes the cast but throws NullPointerException when its id is read
        // below.
        FeedItem f = (FeedItem) o;
        // Stays false when the ids differ, and in that case no field is touched.
        boolean checkEqual = false;

        // This item's feed id must not be null. A null id on the argument only gives false.
        if ( getFeedId().equals(f.getFeedId())) {

            // Only update Like, Comment Count, My Like, My Comment

            this.likeCount = f.getLikeCount();
            this.commentCount = f.getCommentCount();
            this.myLike = f.isMyLike();
            this.myComment = f.isMyComment();

            checkEqual = true;
        }

        return checkEqual;
    }
}
