/*
 * Horizontal text alignments as read from design style XML, each constant holding its lowercase
 * XML spelling, which xmlString() hands to XMLEnum.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Horizontal text alignment.
 */
public enum AlignmentHorizontalEnum implements XMLEnum.IXMLEnum {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    JUSTIFY("justify");

    final String xmlString;

    AlignmentHorizontalEnum(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    /**
     * The constant of the XML value, or the default if the value is missing or unknown.
     */
    public static AlignmentHorizontalEnum fromXML(String xml, AlignmentHorizontalEnum defaultValue) throws UnknownEnumException {
        // Null returns the default at once. Any other value is trimmed first, so surrounding
        // spaces do not affect the lookup, and XMLEnum.fromXml may throw UnknownEnumException.
        return xml == null ? defaultValue : XMLEnum.fromXml(xml.trim(), AlignmentHorizontalEnum.class, defaultValue);
    }
}
