/*
 * One pay method with an id, a name and a blockable flag, all stored as attributes. OrderSource
 * uses the id-only constructor to turn permitted ids into objects, which leaves name null and
 * blockable false.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "pay_method")
public class PayMethod implements java.io.Serializable {

    @Attribute(name = "id")
    protected int id;

    @Attribute(name = "name")
    protected String name;

    @Attribute(name = "blockable")
    protected boolean blockable;

    public PayMethod() {
    }

    public PayMethod(int id) {
        this.id = id;
    }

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

    public boolean isBlockable() {
        return blockable;
    }

    public void setBlockable(boolean blockable) {
        this.blockable = blockable;
    }

}
