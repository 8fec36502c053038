/*
 * Reads a direct postcard's definition root. It holds a version attribute, lists of plane and
 * layout children that reuse the shared Plane and Layout types, and the default photo count. It
 * also holds four address-side rectangles as shared Rect elements and a separator element. The
 * nested PhotoCount and Separator classes model the two elements that have no shared type. Every
 * getter returns the stored object itself, and lists are not copied.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * The construction manual of a postcard sent directly: planes and default layouts of its sides,
 * the areas of the address side (address, stamp, the area reserved for the postal service) and
 * the separator line of the address side.
 */
@Root(name = "definition")
public class ConstructionManualDirectPostcard {
    @Attribute
    private int version;
    @ElementList(entry = "plane")
    private List<Plane> planes;
    @ElementList(entry = "layout")
    private List<Layout> layouts;
    @Element
    private PhotoCount defaultPhotoCount;
    @Element
    private Rect areaAddress;
    /**
     * This is the rectangle reserved for the postal service. Like the other areas it is a Rect,
     * whose asRectF turns width and height into right and bottom edges.
     */
    @Element
    private Rect areaReservedDPost;
    /**
     * The stamp area comes as two rectangles, inner and outer, kept as separate elements.
     */
    @Element
    private Rect areaStampInner;
    @Element
    private Rect areaStampOuter;
    @Element
    private Separator verticalSeparator;

    public int getVersion() {
        return version;
    }

    public List<Plane> getPlanes() {
        return planes;
    }

    public List<Layout> getLayouts() {
        return layouts;
    }

    public PhotoCount getDefaultPhotoCount() {
        return defaultPhotoCount;
    }

    public Rect getAreaAddress() {
        return areaAddress;
    }

    public Rect getAreaReservedDPost() {
        return areaReservedDPost;
    }

    public Rect getAreaStampInner() {
        return areaStampInner;
    }

    public Rect getAreaStampOuter() {
        return areaStampOuter;
    }

    public Separator getVerticalSeparator() {
        return verticalSeparator;
    }

    /**
     * How many photos the front and back get by default.
     */
    @Root(name = "defaultPhotoCount")
    public static class PhotoCount {
        /**
         * front and back are plain ints. Each entry in the layouts list has its own photos count,
         * which is a separate value.
         */
        @Attribute
        private int front;
        @Attribute
        private int back;

        public int getFront() {
            return front;
        }

        public int getBack() {
            return back;
        }
    }

    /**
     * The horizontal position of the vertical line on the address side (a length with unit).
     */
    @Root(name = "verticalSeparator")
    public static class Separator {
        @Attribute
        private String value;

        /**
         * Parses the stored string through Scalar.UnitLength.parseLength on each call. The raw
         * string is never exposed.
         */
        public Scalar<Scalar.UnitLength> getValue() {
            return Scalar.UnitLength.parseLength(value);
        }
    }
}
