/*
 * Names one currency by a string id and a display name, both XML attributes.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "currency")
public class Currency implements java.io.Serializable {

    @Attribute(name = "id")
    protected String id;

    @Attribute(name = "name")
    protected String name;

    public Currency() {
    }

    /**
     * Sets only the id, and the name stays null.
     */
    public Currency(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
