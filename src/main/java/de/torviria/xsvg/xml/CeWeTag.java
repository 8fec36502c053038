/*
 * Names the elements of the xsvg namespace. They share the namespace URI of CeWeAttribute and
 * expose their local name through toString.
 */
package de.torviria.xsvg.xml;

/**
 * The elements of the xsvg namespace.
 */
public enum CeWeTag implements TagName {
    ROTATION("rotation"),
    TEMPLATE("template");

    private final String tag;

    CeWeTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String namespace() {
        return CeWeAttribute.NAMESPACE;
    }

    @Override
    public String toString() {
        return tag;
    }
}
