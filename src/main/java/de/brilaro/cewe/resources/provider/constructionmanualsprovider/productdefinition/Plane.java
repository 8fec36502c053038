/*
 * Reads a plane's id attribute into planeId and its position and size as floats, then offers the
 * rectangle as edge coordinates.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import com.brilaro.wdg.RectF;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A plane of a construction manual: its type (a PlaneType name) and rectangle, in tenths of a
 * millimeter.
 */
@Root(name = "plane")
public class Plane {
    @Attribute(name = "id")
    private String planeId;
    @Attribute
    private float left;
    @Attribute
    private float top;
    @Attribute
    private float width;
    @Attribute
    private float height;

    public String getPlaneId() {
        return planeId;
    }

    /**
     * Converts width and height to right and bottom edges. For example, left 10, top 20, width 100
     * and height 50 give RectF(10, 20, 110, 70).
     */
    public RectF asRectF() {
        return new RectF(left, top, left + width, top + height);
    }
}
