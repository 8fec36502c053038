/*
 * Represents one price entry whose values come from XML attributes: input source, delivery type,
 * type, level, quantity, the price itself and two transfer prices. The price and both transfer
 * prices are Integer objects, so null marks an absent value. getPrice maps that null to 0, and the
 * static sum relies on this to add up a list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The price entity
 * 
 */
@Root(name = "price")
public class Price implements Serializable {

    @Attribute(name = "input_source")
    private int inputSource;

    @Attribute(name = "delivery_type")
    private int deliveryType;

    /**
     * Nullable; read it through getPriceNullable when an absent price must be told apart from a
     * price of 0.
     */
    @Attribute
    private Integer price;

    @Attribute
    private String type;

    @Attribute
    private int level;

    @Attribute
    private int quantity;

    /**
     * Both transfer prices stay nullable and, unlike price, have no getter that substitutes 0.
     */
    @Attribute( name = "transfer_base_price")
    private Integer transferBasePrice;
    
    @Attribute( name = "transfer_unit_price")
    private Integer transferUnitPrice;

    /**
     * Copies all eight fields. The Integer and String values are immutable, so sharing them leaves
     * the copy independent of the source. Passing null throws a NullPointerException.
     */
    public Price(Price other) {
        super();
        this.inputSource = other.inputSource;
        this.deliveryType = other.deliveryType;
        this.price = other.price;
        this.type = other.type;
        this.level = other.level;
        this.quantity = other.quantity;
        this.transferBasePrice = other.transferBasePrice;
        this.transferUnitPrice = other.transferUnitPrice;
    }

    public Price() {
        super();
    }

    public Integer getTransferBasePrice() {
        return transferBasePrice;
    }

    public void setTransferBasePrice(Integer transferBasePrice) {
        this.transferBasePrice = transferBasePrice;
    }

    public Integer getTransferUnitPrice() {
        return transferUnitPrice;
    }

    public void setTransferUnitPrice(Integer transferUnitPrice) {
        this.transferUnitPrice = transferUnitPrice;
    }

    public int getInputSource() {
        return inputSource;
    }

    public void setInputSource(int inputSource) {
        this.inputSource = inputSource;
    }

    public int getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(int deliveryType) {
        this.deliveryType = deliveryType;
    }

    /**
     * @return price or 0 if price is null
     */
    public int getPrice() {
        // Reads the nullable value twice and unboxes the second read. For example, a stored 250
        // returns 250, while null returns 0.
        return getPriceNullable() == null ? 0 : getPriceNullable();
    }

    public Integer getPriceNullable() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Adds getPrice for each entry, so entries without a price count as 0. For example, prices
     * 500, null and 250 sum to 750. A null list, or a null element in it, throws a
     * NullPointerException, and a total beyond the int range wraps silently.
     */
    public static int sum(List<Price> prices) {
        int sum = 0;
        for (Price p : prices) {
            sum += p.getPrice();
        }
        return sum;
    }

}
