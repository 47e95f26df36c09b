/*
 * Data holder for one collection, with a getter and a setter for every field.
 */
package com.dalviza.avalable.model;

import java.util.List;

/**
 * Sticker collection of the shop: its coin price, whether it is bought, and its stickers.
 */
public class StickerCollectionItem {

    private String collectionId;
    private String name;
    private int coins;
    private String clipArtURL;
    private boolean buy;
    /**
     * Stored as given: the setter keeps the caller's list and the getter returns that same list,
     * so a change through either is seen by both.
     */
    private List<StickerItem> stickerList;


    public String getCollectionId() { return collectionId; }

    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public int getCoins() { return coins; }

    public void setCoins(int coins) { this.coins = coins; }

    public String getClipArtURL() { return clipArtURL; }

    public void setClipArtURL(String clipArtURL) { this.clipArtURL = clipArtURL; }

    public boolean isBuy() { return buy; }

    public void setBuy(boolean buy) { this.buy = buy; }

    public List<StickerItem> getStickerList() { return stickerList; }

    public void setStickerList(List<StickerItem> stickerList) { this.stickerList = stickerList; }
}
