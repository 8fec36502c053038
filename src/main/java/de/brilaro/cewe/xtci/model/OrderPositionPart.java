/*
 * One part of an order position: an article, a quantity and a file with its size, dimensions,
 * placement, rotation and page, plus optional text, splits and properties. After the 18
 * attributes, text takes order 19 and splits order 20, and properties at order 40 ranks after
 * both. getProperties creates the properties container on demand; every other member is plain
 * storage.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_position_part")
public class OrderPositionPart implements java.io.Serializable {

    /**
     * orderPartId, artId and quantity are primitives and default to 0. The Integer attributes
     * below may be null, unlike backgroundId and optimize, which default to 0 and false.
     */
    @Attribute(name = "order_part_id")
    protected int orderPartId;

    @Attribute(name = "art_id")
    protected int artId;

    @Attribute(name = "quantity")
    protected int quantity;

    @Attribute(name = "type")
    protected String type;

    @Attribute(name = "filename")
    protected String filename;

    @Attribute(name = "filesize")
    protected Integer filesize;

    @Attribute(name = "width")
    protected Integer width;

    @Attribute(name = "height")
    protected Integer height;

    @Attribute(name = "position_x")
    protected Integer positionX;

    @Attribute(name = "position_y")
    protected Integer positionY;

    @Attribute(name = "position_z")
    protected Integer positionZ;

    @Attribute(name = "rotation")
    protected Integer rotation;

    @Attribute(name = "position_page")
    protected Integer positionPage;

    @Attribute(name = "reference_order_part_id")
    protected Integer referenceOrderPartId;

    @Attribute(name = "unique_id_tag")
    protected Integer uniqueIdTag;

    @Attribute(name = "background_id")
    protected int backgroundId;

    @Attribute(name = "optimize")
    protected boolean optimize;

    @Attribute(name = "price")
    protected Integer price;

    /**
     * Uses InnerElementText instead of Attribute and ranks at order 19 among the child elements.
     */
    @InnerElementText(name = "text", order = 19)
    protected String text;

    @Element(name = "splits", order = 20)
    protected Splits splits;

    @Element(name = "properties", order = 40)
    protected OrderPositionProperties properties;

    /**
     * Created on first access, so callers can add properties to a new part straight away.
     */
    public OrderPositionProperties getProperties() {
        // Only the container is created; its properties list stays null, so a caller adding
        // entries must still call setProperties on it. After the first call this getter never
        // returns null, even if nothing was added, and the empty container stays attached to the
        // part.
        if (properties == null) {
            properties = new OrderPositionProperties();
        }
        return properties;
    }

    /**
     * Passing null clears the field, and the next getProperties call then creates a fresh empty
     * container.
     */
    public void setProperties(OrderPositionProperties properties) {
        this.properties = properties;
    }

    public int getOrderPartId() {
        return orderPartId;
    }

    public void setOrderPartId(int orderPartId) {
        this.orderPartId = orderPartId;
    }

    public int getArtId() {
        return artId;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getFilesize() {
        return filesize;
    }

    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getPositionX() {
        return positionX;
    }

    public void setPositionX(Integer positionX) {
        this.positionX = positionX;
    }

    public Integer getPositionY() {
        return positionY;
    }

    public void setPositionY(Integer positionY) {
        this.positionY = positionY;
    }

    public Integer getPositionZ() {
        return positionZ;
    }

    public void setPositionZ(Integer positionZ) {
        this.positionZ = positionZ;
    }

    public Integer getRotation() {
        return rotation;
    }

    public void setRotation(Integer rotation) {
        this.rotation = rotation;
    }

    public Integer getPositionPage() {
        return positionPage;
    }

    public void setPositionPage(Integer positionPage) {
        this.positionPage = positionPage;
    }

    public Integer getReferenceOrderPartId() {
        return referenceOrderPartId;
    }

    public void setReferenceOrderPartId(Integer referenceOrderPartId) {
        this.referenceOrderPartId = referenceOrderPartId;
    }

    public Integer getUniqueIdTag() {
        return uniqueIdTag;
    }

    public void setUniqueIdTag(Integer uniqueIdTag) {
        this.uniqueIdTag = uniqueIdTag;
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    public void setBackgroundId(int backgroundId) {
        this.backgroundId = backgroundId;
    }

    public boolean isOptimize() {
        return optimize;
    }

    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Splits getSplits() {
        return splits;
    }

    public void setSplits(Splits splits) {
        this.splits = splits;
    }

}
