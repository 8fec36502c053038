/*
 * Maps the four corner names used in XML, camel-cased like "topLeft", to constants listed
 * clockwise from the top left. fromXML trims the value before the generic lookup.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * The corner of an area a corner decoration sits at.
 */
public enum CornerPositionEnum implements XMLEnum.IXMLEnum {
    TOP_LEFT("topLeft"),
    TOP_RIGHT("topRight"),
    BOTTOM_RIGHT("bottomRight"),
    BOTTOM_LEFT("bottomLeft");

    final String xmlString;

    CornerPositionEnum(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    public static CornerPositionEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml == null ? null : xml.trim(), CornerPositionEnum.class);
    }
}
