/*
 * Distinguishes cover pages from normal pages and translates between three forms: the XML value,
 * the project model's group id and the value of the layouts' page type filter.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The kind of page a layout is for.
 */
public enum PageTypeEnum implements XMLEnum.IXMLEnum {
    COVER("cover"),
    PAGE("page");

    final String xmlString;

    PageTypeEnum(String xmlString) {
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }

    public static PageTypeEnum fromXML(String xml) throws UnknownEnumException {
        // Trims the value before the lookup by XML string.
        return XMLEnum.fromXml(xml == null ? null : xml.trim(), PageTypeEnum.class);
    }

    /**
     * The cover group is the cover, every other group a normal page.
     */
    public static PageTypeEnum fromGroupId(GroupId groupId) {
        // Every group id other than Cover, null included, counts as a normal page.
        return groupId == GroupId.Cover ? COVER : PAGE;
    }

    /**
     * The value of the layouts' page type filter.
     */
    public String getTemplateFilterValue() {
        return this == COVER ? "fullcover" : "normalpage";
    }
}
