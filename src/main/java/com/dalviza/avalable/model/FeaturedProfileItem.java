/*
 * Extends FriendItem with profile data for the timeline. score and the two featured flags can be
 * read back; the other fields are only written.
 */
package com.dalviza.avalable.model;

import java.util.Date;
import java.util.Locale;

/**
 * Featured profile of the timeline. featuredMe marks the user's own tile.
 */
public class FeaturedProfileItem extends FriendItem {

    private int gender;
    private Date birthdate;
    private String city;
    private int score;
    /**
     * Set independently of featuredMe; nothing here keeps the two flags consistent.
     */
    private boolean featuredProfile;
    private boolean featuredMe;
    /**
     * A Locale used to carry the country rather than a code string.
     */
    private Locale country;


    public void setGender(int gender) { this.gender = gender; }

    public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }

    public void setCity(String city) { this.city = city; }

    public int getScore() { return score; }

    public void setScore(int score) { this.score = score; }

    public boolean isFeaturedProfile() { return featuredProfile; }

    public void setFeaturedProfile(boolean featuredProfile) { this.featuredProfile = featuredProfile; }

    public boolean isFeaturedMe() { return featuredMe; }

    public void setFeaturedMe(boolean featuredMe) { this.featuredMe = featuredMe; }

    public void setCountry(Locale country) { this.country = country; }
}
