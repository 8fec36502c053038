/*
 * Names whether list entries are taken in sequence or at random, parsed from the "order" attribute
 * with a caller-supplied default.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * In which order the entries of a list are used.
 */
public enum Order implements XMLEnum.IXMLEnum {
    SEQUENTIAL("sequential"),
    RANDOM("random");

    final String xmlString;

    Order(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    /**
     * The constant of the XML value, or the default if the value is missing or unknown.
     */
    public static Order fromXML(String xml, Order defaultValue) throws UnknownEnumException {
        // A null value, meaning the attribute is absent, returns the default without a lookup; a
        // present value is trimmed first.
        return xml == null ? defaultValue : XMLEnum.fromXml(xml.trim(), Order.class, defaultValue);
    }
}
