/*
 * Maps the orientation values written in design style XML to their constants and to the matching
 * ArticleCategory. ALL covers every orientation and therefore carries no category. fromXml parses
 * the XML text through XMLEnum, and fromArticleCategory goes the other way.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

import javax.annotation.Nullable;

public enum OrientationEnum implements XMLEnum.IXMLEnum {
    PORTRAIT("portrait", ArticleCategory.Portrait),
    LANDSCAPE("landscape", ArticleCategory.Landscape),
    SQUARE("square", ArticleCategory.Quadratic),
    ALL("all", null);

    String xmlString;
    ArticleCategory articleCategory;

    OrientationEnum(String xmlString, ArticleCategory articleCategory) {
        this.xmlString = xmlString;
        this.articleCategory = articleCategory;
    }

    @Override
    public String xmlString() {
        return xmlString;
    }


    @Nullable
    public ArticleCategory getArticleCategory(){
        return articleCategory;
    }
    public static OrientationEnum fromXml(String xmlString)
            throws UnknownEnumException {
        return XMLEnum.fromXml(xmlString, OrientationEnum.class);
    }

    /**
     * Scans constants in declaration order and returns the first whose category is identical. A
     * null argument therefore returns ALL, and a category with no constant returns null.
     */
    public static OrientationEnum fromArticleCategory(ArticleCategory articleCategory) {
        for (OrientationEnum oe : OrientationEnum.values()) {
            if (oe.articleCategory == articleCategory) {
                return oe;
            }
        }
        return null;
    }

}
