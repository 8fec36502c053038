/*
 * Plain mutable data for one photo: its name, album name and album id, a head-item flag and a
 * capture timestamp, with no behaviour of its own.
 */
package de.brilaro.cewe.book.cluster.model;

/**
 * Represents a single image item.
 */
public class WizardImageItem {

    private String imageName;
    private String imageAlbumName;
    private long imageAlbumId;
    /**
     * A first page whose items include one with this flag set is not removed when the page claims
     * of clusters are reduced.
     */
    private boolean headItem;
    /**
     * The capture-date sort orders items by this value, and the time-gap split compares
     * differences of it with a threshold in milliseconds.
     */
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isHeadItem() {
        return headItem;
    }

    public void setHeadItem(boolean headItem) {
        this.headItem = headItem;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageAlbumName() {
        return imageAlbumName;
    }

    public void setImageAlbumName(String imageAlbumName) {
        this.imageAlbumName = imageAlbumName;
    }

    public long getImageAlbumId() {
        return imageAlbumId;
    }

    public void setImageAlbumId(long imageAlbumId) {
        this.imageAlbumId = imageAlbumId;
    }
}
