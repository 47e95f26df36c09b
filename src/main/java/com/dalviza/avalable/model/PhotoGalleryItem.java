package com.dalviza.avalable.model;

/**
 * Picture on the device, and whether it is picked in the gallery.
 */
public class PhotoGalleryItem {

    private String sdcardPath;
    private boolean seleted;


    public String getSdcardPath() { return sdcardPath; }

    public void setSdcardPath(String sdcardPath) { this.sdcardPath = sdcardPath; }

    public void setSeleted(boolean seleted) { this.seleted = seleted; }
}
