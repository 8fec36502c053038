/*
 * Carries one string text value under the doi element, through InnerElementString.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "doi")
public class Doi extends InnerElementString implements java.io.Serializable {

    public Doi() {
    }

    public Doi(String value) {
        super(value);
    }

}
