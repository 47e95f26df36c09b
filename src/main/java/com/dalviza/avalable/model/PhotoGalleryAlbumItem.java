package com.dalviza.avalable.model;

import java.util.List;

public class PhotoGalleryAlbumItem {

    /**
     * Album name
     */
    private String albumName;
    /**
     * Gallery photo list
     */
    private List<PhotoGalleryItem> photoGalleryList;

    /**
     * Get album name
     * @return album name
     */
    public String getAlbumName() {
        return albumName;
    }

    /**
     * Set album name
     * @param albumName album name
     */
    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    /**
     * Get photo gallery list
     * @return photo gallery list
     */
    public List<PhotoGalleryItem> getPhotoGalleryList() {
        return photoGalleryList;
    }

    /**
     * Set photo gallery list
     * @param photoGalleryList photo gallery list
     */
    public void setPhotoGalleryList(List<PhotoGalleryItem> photoGalleryList) {
        this.photoGalleryList = photoGalleryList;
    }

    /**
     * Albums match on name alone, and the photo list is ignored. Null or another type gives false.
     * The argument's name must not be null, while a null name on this item just gives false.
     */
    @Override
    public boolean equals(Object o) {

        boolean sameName = false;

        if (o instanceof PhotoGalleryAlbumItem) {
            PhotoGalleryAlbumItem a = (PhotoGalleryAlbumItem) o;
            sameName = a.getAlbumName().equals(albumName);
        }


        return sameName;
    }
}
