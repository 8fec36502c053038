/*
 * Calendar XML attribute names in a fixed namespace: CAL uses its lower-cased constant name, while
 * EMBED takes an explicit name, and toString returns that attribute name.
 */
package de.torviria.xsvg.calendar;

import de.torviria.xsvg.xml.Attribute;

public enum CeWeCalAttribute implements Attribute {

    CAL,
    EMBED("cal_embed");

    private String attribute;

    private CeWeCalAttribute() {
        this.attribute = name().toLowerCase();
    }

    private CeWeCalAttribute(String attr) {
        this.attribute = attr;
    }

    @Override
    public String toString() {
        return this.attribute;
    }

    @Override
    public String namespace() {
        return "http://www.torviria.de/xsvg/1.0";
    }

}
