/*
 * Lists the text decorations a style may name, each bound to its XML spelling, and converts
 * attribute strings to them through XMLEnum.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

public enum TextDecoration implements XMLEnum.IXMLEnum {
    UNDERLINE("underline"),
    OVERLINE("overline"),
    LINE_THROUGH("line-through");

    String xmlString;

    private TextDecoration(String pXmlString) {
        xmlString = pXmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    /**
     * Converts the xml string to the enum type.
     */
    public static TextDecoration fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, TextDecoration.class);
    }

    public static TextDecoration fromXML(String xml, TextDecoration fallback) throws UnknownEnumException {
        // Null or empty input gives fallback; any other unmatched string, e.g. "blink", throws
        // UnknownEnumException instead of falling back.
        return (xml == null || xml.isEmpty()) ? fallback : fromXML(xml);
    }
}
