/*
 * Maps a "group" XML element with a required integer id, a name, and optional transfer model,
 * maximum order items, photo index and last change timestamp. The timestamp is read and written
 * with the pattern yyyy-MM-dd'T'HH:mm:ss, which carries no zone or offset. Unlike Article, equals
 * and hashCode cover all six fields, so two groups with the same id but different names or
 * timestamps are not equal.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Date;

@Root(name = "group")
public class Group implements Serializable {
    @Attribute(name = "id", required = true)
    private int id;
    @Attribute(name = "name")
    private String name;

    @Attribute(name = "transfer_model")
    private Integer transferModel;

    /**
     * The maximum limit for an order item, based on the group
     */
    @Attribute(name = "max_order_items")
    private Integer maxOrderItems;

    @Attribute(name = "photo_index")
    private Integer photoIndex;

    /**
     * Seconds are the finest unit this pattern keeps. Milliseconds on a Date set in code are lost
     * on a round trip, and the reloaded group then no longer equals the original.
     */
    @Attribute(name = "last_change", datePattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date lastChange;

    /**
     * The no-arg constructor leaves id at 0. The int constructor builds a group that holds only
     * its id, with every other field null.
     */
    public Group() {
    }

    public Group(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getTransferModel() {
        return transferModel;
    }

    public void setTransferModel(final Integer transferModel) {
        this.transferModel = transferModel;
    }

    public Integer getMaxOrderItems() {
        return maxOrderItems;
    }

    /**
     * Set the maximum limit for an order item, based on the group
     *
     * @param maxOrderItems
     */
    public void setMaxOrderItems(final Integer maxOrderItems) {
        this.maxOrderItems = maxOrderItems;
    }

    public Integer getPhotoIndex() {
        return photoIndex;
    }

    public void setPhotoIndex(final Integer photoIndex) {
        this.photoIndex = photoIndex;
    }

    /**
     * Returns the stored Date object itself, which is mutable. Changing it changes this group's
     * equality and hash code too.
     */
    public Date getLastChange() {
        return lastChange;
    }

    public void setLastChange(final Date lastChange) {
        this.lastChange = lastChange;
    }

    @Override
    public int hashCode() {
        // Folds in all six fields, mirroring equals. A group used as a map key or set element must
        // not be changed after it is inserted, or it can no longer be found.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + ((lastChange == null) ? 0 : lastChange.hashCode());
        result = prime * result + ((maxOrderItems == null) ? 0 : maxOrderItems.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((photoIndex == null) ? 0 : photoIndex.hashCode());
        result = prime * result + ((transferModel == null) ? 0 : transferModel.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Group other = (Group) obj;
        // The primitive id is compared first. The nullable fields then count as equal only when
        // both sides are null or their equals agrees.
        if (id != other.id)
            return false;
        if (lastChange == null) {
            if (other.lastChange != null)
                return false;
        } else if (!lastChange.equals(other.lastChange))
            return false;
        if (maxOrderItems == null) {
            if (other.maxOrderItems != null)
                return false;
        } else if (!maxOrderItems.equals(other.maxOrderItems))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (photoIndex == null) {
            if (other.photoIndex != null)
                return false;
        } else if (!photoIndex.equals(other.photoIndex))
            return false;
        if (transferModel == null) {
            if (other.transferModel != null)
                return false;
        } else if (!transferModel.equals(other.transferModel))
            return false;
        return true;
    }
}
