/*
 * Data holder with no logic: every field has a getter and a setter, and nothing ties one field to
 * another.
 */
package com.dalviza.avalable.model;

/**
 * Achievement: flag tells whether it is done, coins what it pays, key which task it is.
 */
public class AchievementItem {

    private String name;
    private String detail;
    private boolean flag;
    private int coins;
    /**
     * iconUrl and iconUrlActive hold two images for one achievement; nothing in this class picks
     * between them by flag.
     */
    private String iconUrl;
    private String iconUrlActive;
    private String key;


    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDetail() { return detail; }

    public void setDetail(String detail) { this.detail = detail; }

    public boolean isFlag() { return flag; }

    public void setFlag(boolean flag) { this.flag = flag; }

    public int getCoins() { return coins; }

    public void setCoins(int coins) { this.coins = coins; }

    public String getIconUrl() { return iconUrl; }

    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }

    public String getIconUrlActive() { return iconUrlActive; }

    public void setIconUrlActive(String iconUrlActive) { this.iconUrlActive = iconUrlActive; }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }
}
