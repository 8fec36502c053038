/*
 * Models one order position: article, quantity, pages and pricing as attributes, then a shipping
 * address, a parts container and a properties container as elements 16 to 18, counting on after
 * the fifteen attributes. initParts and initProperties create empty containers, addProperty
 * creates the properties container when it is missing, and getHashDataForCouponValidation folds
 * article, quantity and pages into one int. A payload object travels with the position; it has no
 * mapping annotation and, being transient, is skipped by Java serialization.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_position")
public class OrderPosition implements java.io.Serializable {

    /**
     * pos is a primitive int and defaults to 0. artId, quantity, pages, discountLevel and price
     * are Integer and may be null, which getHashDataForCouponValidation treats as 0.
     */
    @Attribute(name = "pos")
    protected int pos;

    @Attribute(name = "art_id")
    protected Integer artId;

    @Attribute(name = "quantity")
    protected Integer quantity;

    @Attribute(name = "pages")
    protected Integer pages;

    @Attribute(name = "title")
    protected String title;

    @Attribute(name = "content_id")
    protected String contentId;

    @Attribute(name = "discount_type")
    protected String discountType;

    @Attribute(name = "discount_level")
    protected Integer discountLevel;

    @Attribute(name = "price")
    protected Integer price;

    /**
     * numberOfPhotos through unitsPerMM are primitives, so they read 0 or false until set.
     */
    @Attribute(name = "number_of_photos")
    protected int numberOfPhotos;

    @Attribute(name = "archive")
    protected boolean archive;

    @Attribute(name = "optimize")
    protected boolean optimize;

    @Attribute(name = "lab_montage")
    protected boolean labMontage;

    @Attribute(name = "bleed_difference")
    protected int bleedDifference;

    @Attribute(name = "units_per_mm")
    protected int unitsPerMM;

    @Element(name = "shipping_address", order = 16)
    protected Address shippingAddress;

    @Element(name = "parts", order = 17)
    protected OrderPositionParts parts;

    @Element(name = "properties", order = 18)
    protected OrderPositionProperties properties;

    /**
     * The producer's own order object, carried along locally and never sent.
     */
    private transient Object wdyOrderPayload;

    public Object getWdyOrderPayload() {
        return wdyOrderPayload;
    }

    public void setWdyOrderPayload(Object wdyOrderPayload) {
        this.wdyOrderPayload = wdyOrderPayload;
    }

    /**
     * Replaces any parts already held with a new empty container, so calling it on a filled
     * position drops its parts.
     */
    public void initParts() {
        parts = new OrderPositionParts();
        parts.setParts(new ArrayList<OrderPositionPart>());
    }

    /**
     * Like initParts, this discards any existing properties.
     */
    public void initProperties() {
        properties = new OrderPositionProperties();
        properties.setProperties(new ArrayList<OrderPositionProperty>());
    }

    public void addProperty(OrderPositionProperty property) {
        // Creates the container when it is missing, and also when a container exists but has no
        // list. A container that has a list is kept, and new properties are appended in call order
        // with no duplicate check.
        if (properties == null || properties.getProperties() == null) {
            initProperties();
        }
        properties.getProperties().add(property);
    }

    /**
     * What decides a coupon: the article, its quantity and page count.
     */
    public int getHashDataForCouponValidation() {
        // Null counts as 0. For example, artId 100, quantity 2 and pages null give 100, then
        // 31*100+2 = 3102, then 31*3102+0 = 96162. Large values wrap around silently in int
        // arithmetic, and different triples can collide: artId 0 with quantity 31 matches artId 1
        // with quantity 0. Equal results therefore do not prove equal positions.
        int ret = artId == null ? 0 : artId;
        ret = 31 * ret + (quantity == null ? 0 : quantity);
        ret = 31 * ret + (pages == null ? 0 : pages);
        return ret;
    }

    /**
     * Boxes the primitive pos, so the result is never null.
     */
    public Integer getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public Integer getArtId() {
        return artId;
    }

    public void setArtId(Integer artId) {
        this.artId = artId;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getPages() {
        return pages;
    }

    public void setPages(Integer pages) {
        this.pages = pages;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public Integer getDiscountLevel() {
        return discountLevel;
    }

    public void setDiscountLevel(Integer discountLevel) {
        this.discountLevel = discountLevel;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public int getNumberOfPhotos() {
        return numberOfPhotos;
    }

    public void setNumberOfPhotos(int numberOfPhotos) {
        this.numberOfPhotos = numberOfPhotos;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isOptimize() {
        return optimize;
    }

    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    public boolean isLabMontage() {
        return labMontage;
    }

    public void setLabMontage(boolean labMontage) {
        this.labMontage = labMontage;
    }

    public int getBleedDifference() {
        return bleedDifference;
    }

    public void setBleedDifference(int bleedDifference) {
        this.bleedDifference = bleedDifference;
    }

    public int getUnitsPerMM() {
        return unitsPerMM;
    }

    public void setUnitsPerMM(int unitsPerMM) {
        this.unitsPerMM = unitsPerMM;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public OrderPositionParts getParts() {
        return parts;
    }

    public void setParts(OrderPositionParts parts) {
        this.parts = parts;
    }

    public OrderPositionProperties getProperties() {
        return properties;
    }

    public void setProperties(OrderPositionProperties properties) {
        this.properties = properties;
    }

}
