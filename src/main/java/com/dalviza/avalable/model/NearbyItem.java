/*
 * Extends FriendItem with position and profile data. city and country can only be written; the
 * other fields can also be read back.
 */
package com.dalviza.avalable.model;

import java.util.Date;
import java.util.Locale;

/**
 * User near the user: distance in km and position.
 */
public class NearbyItem extends FriendItem {

    private double distance;
    /**
     * latitude and longitude are plain doubles; nothing here checks their range.
     */
    private double latitude;
    private double longitude;
    private Date birthdate;
    private int gender;
    /**
     * An int score with no range enforced here.
     */
    private int score;
    private String city;
    /**
     * A Locale used to carry the country.
     */
    private Locale country;


    public double getDistance() { return distance; }

    public void setDistance(double distance) { this.distance = distance; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public Date getBirthdate() { return birthdate; }

    public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }

    public int getGender() { return gender; }

    public void setGender(int gender) { this.gender = gender; }

    public int getScore() { return score; }

    public void setScore(int score) { this.score = score; }

    public void setCity(String city) { this.city = city; }

    public void setCountry(Locale country) { this.country = country; }
}
