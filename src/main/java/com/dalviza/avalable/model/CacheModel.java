/*
 * Holds one cache entry; only value and latestUpdate can be read back through getters.
 */
package com.dalviza.avalable.model;

/**
 * One CacheDB row. A cache time of UNLIMIT marks a row that never expires.
 */
public class CacheModel {

    public static final int UNLIMIT = -1;

    /**
     * Has a setter but no getter in this class.
     */
    private String key;
    private String value;
    private long latestUpdate;
    private int cacheTime;


    public void setKey(String key) { this.key = key; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public long getLatestUpdate() { return latestUpdate; }

    public void setLatestUpdate(long latestUpdate) { this.latestUpdate = latestUpdate; }

    public void setCacheTime(int cacheTime) { this.cacheTime = cacheTime; }
}
