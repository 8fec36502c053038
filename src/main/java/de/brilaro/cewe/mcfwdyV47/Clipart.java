/*
 * Serializer-mapped MCF clipart whose only state is the design element id, stored as an XML
 * attribute.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The clipart of an MCF clipart area: the id of the design element.
 */
@Root(name = "clipart")
public class Clipart implements Serializable {

    @Attribute
    private Integer designElementId;

    public Integer getDesignElementId() {
        return designElementId;
    }

    public void setDesignElementId(Integer designElementId) {
        this.designElementId = designElementId;
    }

    /**
     * Builds a new instance and copies the boxed id; super.clone() is not used.
     */
    @Override
    public Clipart clone() {
        Clipart c = new Clipart();
        c.designElementId = designElementId;
        return c;
    }
}
