/*
 * Extends FriendItem with city, gender and birthdate, each with a getter and a setter.
 */
package com.dalviza.avalable.model;

import java.util.Date;

/**
 * User who liked a feed entry; createdAt is when.
 */
public class FeedLikeItem extends FriendItem {

    private String city;
    /**
     * An int code whose values are not defined in this class.
     */
    private int gender;
    private Date birthdate;


    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public int getGender() { return gender; }

    public void setGender(int gender) { this.gender = gender; }

    public Date getBirthdate() { return birthdate; }

    public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }
}
