/*
 * Data holder for one interest. Only name and image have getters; id, category and creation time
 * are only written.
 */
package com.dalviza.avalable.model;

import java.util.Date;

/**
 * Interest a user shares with another.
 */
public class MatchInterestItem {

    private String id;
    private String name;
    private String category;
    private String image;
    /**
     * A Date, so parsing is left to whoever fills the item.
     */
    private Date createdTime;


    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setCategory(String category) { this.category = category; }

    public String getImage() { return image; }

    public void setImage(String image) { this.image = image; }

    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
