/*
 * Lists the allowed gsel values with their XML spellings; fromXML maps a string back and throws
 * UnknownEnumException for any other.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

public enum GSELEnum implements XMLEnum.IXMLEnum {
	GOLD_FOIL("gold_foil"),
	SILVER_FOIL("silver_foil"),
	DIGITAL_EMBOSSING("digital_embossing");

	String xmlString;


	GSELEnum(String xmlString) {
		this.xmlString = xmlString;
	}


	@Override public String xmlString() {
		return xmlString;
	}


	public static GSELEnum fromXML(String xml) throws UnknownEnumException {
		return XMLEnum.fromXml(xml, GSELEnum.class);
	}
}
