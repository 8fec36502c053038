/*
 * One transfer entry with id, name, group and model attributes and two nested price lists, base
 * and discount. It implements PricesContainer, so code written against that interface reads the
 * id, name and both price sets from a transfer the same way as from any other container. Group and
 * model are reachable only through this class.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "transfer")
public class Transfer implements PricesContainer, java.io.Serializable {

    @Attribute(name = "id")
    protected int id;

    @Attribute(name = "name")
    protected String name;

    @Attribute(name = "group")
    protected int group;

    @Attribute(name = "model")
    protected int model;

    @Element(name = "base_prices", order = 1)
    protected Prices basePrices;

    @Element(name = "discount_prices", order = 2)
    protected Prices discountPrices;


    /**
     * Implements PricesContainer. This and the other overrides return the fields directly.
     */
    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    @Override
    public Prices getBasePrices() {
        return basePrices;
    }

    public void setBasePrices(Prices basePrices) {
        this.basePrices = basePrices;
    }

    @Override
    public Prices getDiscountPrices() {
        return discountPrices;
    }

    public void setDiscountPrices(Prices discountPrices) {
        this.discountPrices = discountPrices;
    }

}
