/*
 * Holds a paymethod fee as an int id and an Integer price, and can copy one fee into a new object
 * through create.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_declaration_paymethod_fee")
public class OrderDeclarationPaymethodFee implements java.io.Serializable {

    @Attribute(name = "id")
    protected int id;

    /**
     * Integer rather than int lets the price be absent, held as null.
     */
    @Attribute(name = "price")
    protected Integer price;

    /**
     * Makes a field-by-field copy, so a null price is copied as null; a null source throws
     * NullPointerException on the first field read.
     */
    public static OrderDeclarationPaymethodFee create(OrderDeclarationPaymethodFee source) {
        OrderDeclarationPaymethodFee ret = new OrderDeclarationPaymethodFee();
        ret.id = source.id;
        ret.price = source.price;
        return ret;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

}
