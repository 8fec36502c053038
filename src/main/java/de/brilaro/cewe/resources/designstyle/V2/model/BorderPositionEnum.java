/*
 * Parses where a border lies relative to an area edge, and converts it to the stroke position of
 * the project model's border settings.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;

/**
 * Where a border lies relative to the area edge.
 */
public enum BorderPositionEnum implements XMLEnum.IXMLEnum {
    INSIDE("inside"),
    CENTER("center"),
    OUTSIDE("outside");

    final String xmlString;

    BorderPositionEnum(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    public static BorderPositionEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml == null ? null : xml.trim(), BorderPositionEnum.class);
    }

    public BorderColorStroke.BorderSettingsColorStroke.StrokePosition getStrokePosition() {
        // Converts by constant name, so StrokePosition needs INSIDE, CENTER and OUTSIDE with the
        // same names; valueOf throws IllegalArgumentException otherwise.
        return BorderColorStroke.BorderSettingsColorStroke.StrokePosition.valueOf(name());
    }
}
