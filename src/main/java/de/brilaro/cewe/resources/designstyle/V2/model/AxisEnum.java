/*
 * Parses a mirroring axis from XML. The value is trimmed and lower-cased, then the aliases
 * "horizontal" and "vertical" are caught first. Anything else goes to the generic lookup by the
 * constants' XML strings.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * The axis a design element is mirrored at: Y flips left/right, X flips top/bottom, BOTH both.
 * The XML names "horizontal" (a horizontal flip, i.e. at the Y axis) and "vertical" are accepted
 * as aliases.
 */
public enum AxisEnum implements XMLEnum.IXMLEnum {
    X("x"),
    Y("y"),
    BOTH("both");

    final String xmlString;

    AxisEnum(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    public static AxisEnum fromXML(String xml) throws UnknownEnumException {
        // Lower-casing here means "X", "Both" or "HORIZONTAL" all match.
        String v = xml == null ? null : xml.trim().toLowerCase();
        if ("horizontal".equals(v)) {
            return Y;
        }
        if ("vertical".equals(v)) {
            return X;
        }
        return XMLEnum.fromXml(v, AxisEnum.class);
    }
}
