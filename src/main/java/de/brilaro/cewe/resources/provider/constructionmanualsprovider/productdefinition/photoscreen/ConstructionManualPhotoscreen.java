/*
 * Maps the photo screen's definition root to the typeId, articleId and version attributes plus
 * production and editor children. Production and Editor resolve to this package's photoscreen
 * classes, not the shared ones.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The construction manual of the product (from the resource database): version, article and the
 * production sizes.
 */
@Root(name = "definition")
public class ConstructionManualPhotoscreen {
    @Attribute
    private String typeId;
    @Attribute
    private int articleId;
    @Attribute
    private int version;
    @Element
    private Production production;

    @Element
    private Editor editor;

    /**
     * The editor child supplies the frame size, and production supplies the print density and
     * page.
     */
    public Editor getEditor() {
        return editor;
    }

    public String getTypeId() {
        return typeId;
    }

    public int getArticleId() {
        return articleId;
    }

    public int getVersion() {
        return version;
    }

    public Production getProduction() {
        return production;
    }
}
