package com.dalviza.avalable.model;

public class OfflineDatesBanner extends FeedItem {

    /**
     * Offline link
     */
    private String offlineLink;
    /**
     * Offline banner photo
     */
    private String offlineBanner;

    /**
     * Get banner link
     * @return offline link
     */
    public String getOfflineLink() {
        return offlineLink;
    }

    /**
     * Set offline link
     * @param offlineLink offline link
     */
    public void setOfflineLink(String offlineLink) {
        this.offlineLink = offlineLink;
    }

    /**
     * Get offline banner photo
     * @return offline banner photo
     */
    public String getOfflineBanner() {
        return offlineBanner;
    }

    /**
     * Set offline banner photo
     * @param offlineBanner offline banner photo
     */
    public void setOfflineBanner(String offlineBanner) {
        this.offlineBanner = offlineBanner;
    }

    /**
     * Any two banners count as equal whatever their links, photos or feed ids, and unlike
     * FeedItem.equals nothing is copied. Null or any other type gives false.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof OfflineDatesBanner;
    }
}
