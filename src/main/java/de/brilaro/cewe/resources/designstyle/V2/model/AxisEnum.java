package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * The axis a design element is mirrored at.
 */
public enum AxisEnum implements XMLEnum.IXMLEnum {
    HORIZONTAL("horizontal"),
    VERTICAL("vertical");

    final String xmlString;

    AxisEnum(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    public static AxisEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml == null ? null : xml.trim(), AxisEnum.class);
    }
}
