/*
 * Holds a provincial sales tax amount as one int price attribute.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_declaration_provincial_sales_tax")
public class OrderDeclarationProvincialSalesTax implements java.io.Serializable {

    @Attribute(name = "price")
    protected int price;

    /**
     * Builds an instance in one call; for example, createFromPrice(250) gives a getPrice() of 250.
     */
    public static OrderDeclarationProvincialSalesTax createFromPrice(int price) {
        OrderDeclarationProvincialSalesTax ret = new OrderDeclarationProvincialSalesTax();
        ret.price = price;
        return ret;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

}
