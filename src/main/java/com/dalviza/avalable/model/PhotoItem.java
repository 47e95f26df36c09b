/*
 * Two strings with getters and setters and no further logic.
 */
package com.dalviza.avalable.model;

/**
 * User photo: its id and image URL.
 */
public class PhotoItem {

    private String photoId;
    /**
     * A URL string that is not validated here.
     */
    private String photoUrl;


    public String getPhotoId() { return photoId; }

    public void setPhotoId(String photoId) { this.photoId = photoId; }

    public String getPhotoUrl() { return photoUrl; }

    public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
}
