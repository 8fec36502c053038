/*
 * Holds one sales tax amount as the price attribute of an order declaration. createFromPrice
 * builds an instance in one step, and the setter changes the amount afterwards.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_declaration_sales_tax")
public class OrderDeclarationSalesTax implements java.io.Serializable {

    @Attribute(name = "price")
    protected int price;

    /**
     * Price is a primitive int, so an instance always carries a value; one made with new and never
     * set reports 0.
     */
    public static OrderDeclarationSalesTax createFromPrice(int price) {
        OrderDeclarationSalesTax ret = new OrderDeclarationSalesTax();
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
