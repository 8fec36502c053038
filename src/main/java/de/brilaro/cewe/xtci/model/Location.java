/*
 * Holds one location id as an attribute; it is a long, unlike the int ids of the other classes.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "location")
public class Location implements java.io.Serializable {

    @Attribute(name = "id")
    protected long id;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
