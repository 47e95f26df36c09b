/*
 * Keeps Object's equals, so the gallery adapter tells items apart by identity.
 */
package com.dalviza.avalable.model;

/**
 * Picture on the device, and whether it is picked in the gallery.
 */
public class PhotoGalleryItem {

    private String sdcardPath;
    /**
     * Written by the gallery adapter; this class has no getter for it.
     */
    private boolean selected;


    public String getSdcardPath() { return sdcardPath; }

    public void setSdcardPath(String sdcardPath) { this.sdcardPath = sdcardPath; }

    public void setSelected(boolean selected) { this.selected = selected; }
}
