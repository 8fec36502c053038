/*
 * Three reset modes, each paired with the string used for it in design style XML and returned by
 * xmlString.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

public enum Reset implements XMLEnum.IXMLEnum {
    END_OF_LIST("endOfList"), PER_PAGE("page"), PER_DOUBLE_PAGE("doublePage");

    String xmlString;

    Reset(String xmlString){
        this.xmlString = xmlString;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }
}
