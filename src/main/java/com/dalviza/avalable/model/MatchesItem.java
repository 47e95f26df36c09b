/*
 * Extends FriendItem with the fields a match row needs, all with getters and setters.
 */
package com.dalviza.avalable.model;

import java.util.Date;
import java.util.Locale;

/**
 * Matched user with the match score. locale holds the user's country.
 */
public class MatchesItem extends FriendItem {

    private Date birthdate;
    /**
     * A plain int; no range is enforced here.
     */
    private int score;
    /**
     * Gender as an int code with no named values in this class.
     */
    private int gender;
    private String city;
    private Locale locale;


    public Date getBirthdate() { return birthdate; }

    public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }

    public int getScore() { return score; }

    public void setScore(int score) { this.score = score; }

    public int getGender() { return gender; }

    public void setGender(int gender) { this.gender = gender; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public Locale getLocale() { return locale; }

    public void setLocale(Locale locale) { this.locale = locale; }
}
