/*
 * Maps the area kinds named in style XML ("image", "text", "clipart") to constants, and each
 * constant to the project model's area type: text becomes Html, clipart SVG and image Image.
 * fromXML trims the value before the generic lookup by XML string.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * The kind of area a rule applies to.
 */
public enum AreaTypeEnum implements XMLEnum.IXMLEnum {
    IMAGE("image"),
    TEXT("text"),
    CLIPART("clipart");

    final String xmlString;

    AreaTypeEnum(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    public static AreaTypeEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml == null ? null : xml.trim(), AreaTypeEnum.class);
    }

    /**
     * The area type of the project model.
     */
    public de.brilaro.cewe.wdyppm.v1.AreaType getAreaType() {
        switch (this) {
            case TEXT:
                return de.brilaro.cewe.wdyppm.v1.AreaType.Html;
            case CLIPART:
                return de.brilaro.cewe.wdyppm.v1.AreaType.SVG;
            // Only IMAGE reaches this branch, so it yields Image.
            default:
                return de.brilaro.cewe.wdyppm.v1.AreaType.Image;
        }
    }
}
