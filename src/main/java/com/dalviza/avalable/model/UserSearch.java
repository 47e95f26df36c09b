/*
 * Extends FriendItem with gender, birthdate, city and country, each written only through a setter.
 */
package com.dalviza.avalable.model;

import java.util.Date;
import java.util.Locale;

/**
 * User found by a search.
 */
public class UserSearch extends FriendItem {

    private int gender;
    private Date birthdate;
    private String city;
    /**
     * A Locale used to carry the country.
     */
    private Locale country;


    public void setGender(int gender) { this.gender = gender; }

    public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }

    public void setCity(String city) { this.city = city; }

    public void setCountry(Locale country) { this.country = country; }
}
