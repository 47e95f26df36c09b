package com.dalviza.avalable.model;

import java.util.Date;

/**
 * Friend entry model. viewprofile and favorit start false, and userId, name, the image url and
 * createdAt stay null until set.
 */
public class FriendItem {

    /**
     * singles  user id
     */
    private String userId;
    /**
     * user name
     */
    private String name;
    /**
     * user profile image url
     */
    private String userProfileImageUrl;
    /**
     * date created
     */
    private Date createdAt;
    /**
     * Profile View
     */
    private boolean viewprofile;
    /**
     * Add to Favorites
     */
    private boolean favorit;

    /**
     * Get user id
     * @return user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Set user id
     * @param userId user id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get user name
     * @return user name
     */
    public String getName() {
        return name;
    }

    /**
     * set user name
     * @param name user name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get user photo
     * @return user photo url
     */
    public String getUserProfileImageUrl() {
        return userProfileImageUrl;
    }

    /**
     * Set user photo
     * @param userProfileImageUrl user photo
     */
    public void setUserProfileImageUrl(String userProfileImageUrl) {
        this.userProfileImageUrl = userProfileImageUrl;
    }

    /**
     * get user created date
     * @return date
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Set user created data
     * @param createdAt created date
     */
    public void setCreatedAt(Date createdAt) {
        // Stores the given Date object itself rather than a copy, so later changes to that Date
        // show through getCreatedAt.
        this.createdAt = createdAt;
    }
    /**
     * get could view prpfile
     * @return viewprofile
     */
    public boolean isViewprofile() {
        return viewprofile;
    }

    /**
     * Set could view profile
     * @param viewprofile view profile
     */
    public void setViewprofile(boolean viewprofile) {
        this.viewprofile = viewprofile;
    }

    /**
     * get is favorit
     * @return favorit
     */
    public boolean isFavorit() {
        return favorit;
    }

    /**
     * Set add favorite
     * @param favorit set add favorit
     */
    public void setFavorit(boolean favorit) {
        this.favorit = favorit;
    }
}
