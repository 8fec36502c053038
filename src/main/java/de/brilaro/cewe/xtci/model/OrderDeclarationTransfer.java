/*
 * Holds a transfer entry of an order declaration, an id with an optional price, and offers create
 * for a shallow copy.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_declaration_transfer")
public class OrderDeclarationTransfer implements java.io.Serializable {

    @Attribute(name = "id")
    protected int id;

    @Attribute(name = "price")
    protected Integer price;

    public static OrderDeclarationTransfer create(OrderDeclarationTransfer source) {
        // A null source gives null back, so callers can copy an optional transfer without checking
        // it first. For example, create(null) returns null, while a source with id 5 and price
        // null copies to id 5 and price null.
        if (source == null) {
            return null;
        }
        OrderDeclarationTransfer ret = new OrderDeclarationTransfer();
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
