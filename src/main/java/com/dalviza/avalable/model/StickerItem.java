/*
 * Holds one sticker's ids, two image URLs, two data strings, a long recent value and a verify
 * string as mutable fields with plain getters and setters, with no validation or defaults beyond
 * Java's null and zero.
 */
package com.dalviza.avalable.model;

public class StickerItem {

    private String stickerId;
    private String collectionId;
    private String clipArtURL;
    private String thumbnailURL;
    /**
     * Stored apart from the URL fields, so setting one form never changes the other.
     */
    private String clipArtDATA;
    private String thumbnailDATA;
    /**
     * Stays 0 until setRecent is called; nothing in this class reads or orders by it.
     */
    private long recent;
    /**
     * A String, not a boolean, so any text is stored as given.
     */
    private String verify;


    public String getStickerId() { return stickerId; }

    public void setStickerId(String stickerId) { this.stickerId = stickerId; }

    public String getCollectionId() { return collectionId; }

    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }

    public String getClipArtURL() { return clipArtURL; }

    public void setClipArtURL(String clipArtURL) { this.clipArtURL = clipArtURL; }

    public String getThumbnailURL() { return thumbnailURL; }

    public void setThumbnailURL(String thumbnailURL) { this.thumbnailURL = thumbnailURL; }

    public String getClipArtDATA() { return clipArtDATA; }

    public void setClipArtDATA(String clipArtDATA) { this.clipArtDATA = clipArtDATA; }

    public String getThumbnailDATA() { return thumbnailDATA; }

    public void setThumbnailDATA(String thumbnailDATA) { this.thumbnailDATA = thumbnailDATA; }

    public long getRecent() { return recent; }

    public void setRecent(long recent) { this.recent = recent; }

    public String getVerify() { return verify; }

    public void setVerify(String verify) { this.verify = verify; }
}
