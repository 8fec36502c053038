/*
 * Holds the barcode rectangle as four float attributes, exposed only as separate getters.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Where the barcode is printed on the cover, in tenths of a millimeter.
 */
@Root(name = "barcode")
public class Barcode {
    @Attribute
    private float left;
    @Attribute
    private float top;
    @Attribute
    private float width;
    @Attribute
    private float height;

    /**
     * Unlike Rect and Plane, this class has no asRectF. The right and bottom edges are left plus
     * width and top plus height.
     */
    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
