/*
 * Vertical text alignments as read from design style XML, each constant holding its lowercase XML
 * spelling, which xmlString() hands to XMLEnum.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Vertical text alignment.
 */
public enum AlignmentVerticalEnum implements XMLEnum.IXMLEnum {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom");

    final String xmlString;

    AlignmentVerticalEnum(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    /**
     * The constant of the XML value, or the default if the value is missing or unknown.
     */
    public static AlignmentVerticalEnum fromXML(String xml, AlignmentVerticalEnum defaultValue) throws UnknownEnumException {
        // Null returns the default without a lookup. Other values are trimmed before
        // XMLEnum.fromXml sees them, and that call may throw UnknownEnumException.
        return xml == null ? defaultValue : XMLEnum.fromXml(xml.trim(), AlignmentVerticalEnum.class, defaultValue);
    }
}
