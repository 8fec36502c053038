/*
 * Names one loyalty partner by an int id and a name, both XML attributes, as listed by
 * LoyaltyPartners.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "loyalty_partner")
public class LoyaltyPartner implements java.io.Serializable {

    @Attribute(name = "id")
    protected int id;

    @Attribute(name = "name")
    protected String name;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
