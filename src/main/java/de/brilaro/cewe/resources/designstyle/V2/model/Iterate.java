/*
 * Names the points at which a list moves to its next entry: per area, per page, per double page,
 * or never. fromXML defaults on absent attributes and trims present ones.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * When the next entry of a list is used.
 */
public enum Iterate implements XMLEnum.IXMLEnum {
    PER_AREA("area"),
    PER_PAGE("page"),
    PER_DOUBLE_PAGE("doublePage"),
    NEVER("never");

    final String xmlString;

    Iterate(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    /**
     * The constant of the XML value, or the default if the value is missing or unknown.
     */
    public static Iterate fromXML(String xml, Iterate defaultValue) throws UnknownEnumException {
        // Only null yields the default directly; an empty string still goes to the lookup.
        return xml == null ? defaultValue : XMLEnum.fromXml(xml.trim(), Iterate.class, defaultValue);
    }
}
