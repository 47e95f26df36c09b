package com.dalviza.avalable.model;

import java.util.ArrayList;

/**
 * Six index-addressed lists with no link between them. Keeping one index pointing at the same
 * contact across, for example, phoneNo, nameP and friendSelectPhoneNo is up to the caller.
 */
public class InviteFriendItem {

    private ArrayList<String> email = new ArrayList<>();

    private ArrayList<String> phoneNo = new ArrayList<>();

    private ArrayList<String> nameP = new ArrayList<>();

    private ArrayList<String> nameE = new ArrayList<>();

    private ArrayList<Boolean> friendSelectPhoneNo = new ArrayList<>();

    private ArrayList<Boolean> friendSelectEmail = new ArrayList<>();

    /**
     * set email friend item
     * @param email email
     * @param index index
     */
    public void setEmailFriend(int index, String email) {
        // Despite the set name, this inserts. Index must be 0 to size, and entries at or after it
        // shift up by one. With two emails, setEmailFriend(0, x) puts x at 0 and moves the old
        // index 1 to 2. An index above size throws IndexOutOfBoundsException.
        this.email.add(index, email);
    }

    /**
     * get email friend item
      * @param index index
     * @return email friend
     */
    public String getEmailFriend(int index) {
        return this.email.get(index);
    }

    /**
     * set phone number
     * @param phoneNo phone number
     * @param index index
     */
    public void setPhoneNo(int index, String phoneNo) {
        // Inserts and shifts like setEmailFriend, with the same index range.
        this.phoneNo.add(index, phoneNo);
    }

    /**
     * get phone number
     * @param index index
     * @return phone number
     */
    public String getPhoneNo(int index) {
        return this.phoneNo.get(index);
    }

    /**
     * set phone user name
     * @param name name
     * @param index index
     */
    public void setNameP(int index, String name) {
        this.nameP.add(index, name);
    }

    /**
     * get phone user name
     * @param index index
     * @return phone user name
     */
    public String getNameP(int index) {
        return this.nameP.get(index);
    }

    /**
     * set email user name
     * @param name name
     * @param index index
     */
    public void setNameE(int index, String name) {
        this.nameE.add(index, name);
    }

    /**
     * get email user name
     * @param index index
     * @return email user name
     */
    public String getNameE(int index) {
        return this.nameE.get(index);
    }

    /**
     * add category phone number
     * @param index index
     * @param friendSelect add category selected friend
     */
    public void addFriendSelectPhoneNo(int index, boolean friendSelect) {
        // Grows the list by inserting; use this before setFriendSelectPhoneNo can reach the index.
        this.friendSelectPhoneNo.add(index, friendSelect);
    }

    /**
     * set friend category phone number
     * @param index index
     * @param friendSelect set category selected friend
     */
    public void setFriendSelectPhoneNo(int index, boolean friendSelect) {
        // Replaces in place, so index must already exist, from 0 to size - 1.
        this.friendSelectPhoneNo.set(index, friendSelect);
    }

    /**
     * get friend category phone number
     * @param index index
     * @return friend category phone number
     */
    public boolean getFriendSelectPhoneNo(int index) {
        // Elements only arrive as primitive booleans, so unboxing here never meets null.
        return this.friendSelectPhoneNo.get(index);
    }

    /**
     * get friend category phone number
     * @return friend category phone number
     */
    public ArrayList<Boolean> getFriendSelectPhoneNo() {
        // Returns the live list, so changes made by the caller alter this object.
        return friendSelectPhoneNo;
    }

    /**
     * add category email
     * @param index index
     * @param friendSelect add category selected friend
     */
    public void addFriendSelectEmail(int index, boolean friendSelect) {
        this.friendSelectEmail.add(index, friendSelect);
    }

    /**
     * set friend category email
     * @param index index
     * @param friendSelect set email category selected friend
     */
    public void setFriendSelectEmail(int index, boolean friendSelect) {
        // Replaces in place; index must be 0 to size - 1, so add it first with
        // addFriendSelectEmail.
        this.friendSelectEmail.set(index, friendSelect);
    }

    /**
     * get friend category email
     * @param index index
     * @return friend category email
     */
    public boolean getFriendSelectEmail(int index) {
        return this.friendSelectEmail.get(index);
    }

    /**
     * get friend category email
     * @return friend category email
     */
    public ArrayList<Boolean> getFriendSelectEmail() {
        // Returns the live list, not a copy.
        return friendSelectEmail;
    }


}
