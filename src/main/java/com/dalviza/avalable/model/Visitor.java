/*
 * Extends FriendItem with gender and birthdate, both readable and writable.
 */
package com.dalviza.avalable.model;

import java.util.Date;

/**
 * User who viewed the user's profile.
 */
public class Visitor extends FriendItem {

    /**
     * An int code with no named values here.
     */
    private int gender;
    private Date birthdate;


    public int getGender() { return gender; }

    public void setGender(int gender) { this.gender = gender; }

    public Date getBirthdate() { return birthdate; }

    public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }
}
