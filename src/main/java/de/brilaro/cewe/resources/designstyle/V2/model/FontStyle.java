/*
 * Parses a text rule's font style, falling back to a default when the attribute is absent, and
 * converts it to the renderer's slant.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * The font style of a text rule.
 */
public enum FontStyle implements XMLEnum.IXMLEnum {
    NORMAL("normal"),
    ITALIC("italic");

    final String xmlString;

    FontStyle(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    public static FontStyle fromXML(String xml, FontStyle defaultValue) throws UnknownEnumException {
        // Null short-circuits to the default; a present value is trimmed and handed to the lookup
        // with the same default.
        return xml == null ? defaultValue : XMLEnum.fromXml(xml.trim(), FontStyle.class, defaultValue);
    }

    /**
     * The slant of the renderer's fonts; no style is upright.
     */
    public static com.brilaro.wdg.FontStyle.Slant slantFromFontStyle(FontStyle style) {
        // Anything but ITALIC, null included, maps to upright.
        return style == ITALIC ? com.brilaro.wdg.FontStyle.Slant.ITALIC_SLANT : com.brilaro.wdg.FontStyle.Slant.UPRIGHT_SLANT;
    }
}
