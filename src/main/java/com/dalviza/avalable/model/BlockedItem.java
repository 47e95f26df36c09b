/*
 * Extends FriendItem with a single block date, written through its setter.
 */
package com.dalviza.avalable.model;

import java.util.Date;

/**
 * User the user has blocked, and since when.
 */
public class BlockedItem extends FriendItem {

    private Date blockSince;


    public void setBlockSince(Date blockSince) { this.blockSince = blockSince; }
}
