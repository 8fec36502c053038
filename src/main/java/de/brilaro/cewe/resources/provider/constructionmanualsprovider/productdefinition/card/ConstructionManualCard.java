/*
 * Reads a greeting-card definition, with counts and flags as attributes and the page size and
 * bleed margin as child elements modelled by the nested Size and Margin classes. One boolean,
 * duplex, decides the printing mode. simplexTypeId and duplexTypeId are independent strings that
 * are kept in both modes.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The construction manual of a greeting card: page size and bleed (tenths of a millimeter), how
 * many pages and cards, and whether it is printed on one side (simplex) or both (duplex).
 */
@Root(name = "definition")
public class ConstructionManualCard {
    @Attribute
    private int numPages;
    /**
     * Starts at 1, so unlike the other ints it is not zero when nothing assigns it.
     */
    @Attribute
    private int numCards = 1;
    @Attribute
    private boolean combiSet;
    @Attribute
    private String simplexTypeId;
    @Attribute
    private String duplexTypeId;
    @Attribute
    private boolean duplex;
    @Element
    private Size pageSize;
    @Element
    private Margin bleedMargin;

    public int getNumPages() {
        return numPages;
    }

    public int getNumCards() {
        return numCards;
    }

    public boolean isCombiSet() {
        return combiSet;
    }

    public String getSimplexTypeId() {
        return simplexTypeId;
    }

    public String getDuplexTypeId() {
        return duplexTypeId;
    }

    /**
     * isDuplexType and isSimplexType are exact opposites of the duplex flag. When duplex is false,
     * which is also its default, the card counts as simplex.
     */
    public boolean isDuplexType() {
        return duplex;
    }

    public boolean isSimplexType() {
        return !duplex;
    }

    public Size getPageSize() {
        return pageSize;
    }

    public Margin getBleedMargin() {
        return bleedMargin;
    }

    @Root(name = "pageSize")
    public static class Size {
        @Attribute
        private float width;
        @Attribute
        private float height;

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }

    @Root(name = "bleedMargin")
    public static class Margin {
        @Attribute
        private float x;
        @Attribute
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
