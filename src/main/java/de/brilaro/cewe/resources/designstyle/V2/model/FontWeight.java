/*
 * Parses a text rule's font weight, falling back to a default when the attribute is absent, and
 * converts it to the renderer's weight.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * The font weight of a text rule.
 */
public enum FontWeight implements XMLEnum.IXMLEnum {
    NORMAL("normal"),
    BOLD("bold");

    final String xmlString;

    FontWeight(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    public static FontWeight fromXML(String xml, FontWeight defaultValue) throws UnknownEnumException {
        // Null short-circuits to the default; otherwise the trimmed value goes to the lookup with
        // that default.
        return xml == null ? defaultValue : XMLEnum.fromXml(xml.trim(), FontWeight.class, defaultValue);
    }

    /**
     * The weight of the renderer's fonts; no weight is normal.
     */
    public static com.brilaro.wdg.FontStyle.Weight wdyWeightOf(FontWeight weight) {
        // Anything but BOLD, null included, maps to the normal weight.
        return weight == BOLD ? com.brilaro.wdg.FontStyle.Weight.BOLD_WEIGHT : com.brilaro.wdg.FontStyle.Weight.NORMAL_WEIGHT;
    }
}
