/*
 * Holds a rectangle as left, top, width and height floats, and offers both the raw values and an
 * edge-based RectF view.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import com.brilaro.wdg.RectF;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A rectangle of a construction manual, in tenths of a millimeter.
 */
@Root(name = "rect")
public class Rect {
    @Attribute
    private float left;
    @Attribute
    private float top;
    @Attribute
    private float width;
    @Attribute
    private float height;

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

    /**
     * @return the rectangle as left, top, right, bottom
     */
    public RectF asRectF() {
        // Adds the size to the origin to get the far edges. For example, left 5, top 0, width 40
        // and height 30 yield right 45 and bottom 30. A new RectF is built on each call.
        return new RectF(left, top, left + width, top + height);
    }
}
