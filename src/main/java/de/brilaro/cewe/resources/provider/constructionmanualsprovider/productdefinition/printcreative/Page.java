/*
 * Stores the page's lengths as raw strings and parses each through Scalar.UnitLength.parseLength
 * when asked. Besides the fixed size and margins, it carries optional minWidth and maxWidth, which
 * fall back to width when absent.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative;

import com.brilaro.wdg.Scalar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The page: size and the bleed and safe margins (lengths with unit, e.g. "210mm").
 */
@Root(name = "page")
public class Page {
    @Attribute
    private String width;
    @Attribute
    private String height;
    @Attribute
    private String bleedMarginHorizontal;
    @Attribute
    private String bleedMarginVertical;
    @Attribute
    private String safeMarginHorizontal;
    @Attribute
    private String safeMarginVertical;

    @Attribute
    private String minWidth;
    @Attribute
    private String maxWidth;

    /**
     * The smallest page width (the page width can vary with the chosen aspect ratio).
     */
    public Scalar<Scalar.UnitLength> getMinWidth() {
        // When minWidth is null, the width string is parsed instead. For example, with only width
        // "150mm" set, getMinWidth and getMaxWidth both parse "150mm", so a page without a range
        // reports a fixed width.
        return Scalar.UnitLength.parseLength(minWidth != null ? minWidth : width);
    }

    public Scalar<Scalar.UnitLength> getMaxWidth() {
        // Falls back to width independently of minWidth, so one bound may come from its own
        // attribute and the other from width.
        return Scalar.UnitLength.parseLength(maxWidth != null ? maxWidth : width);
    }

    public Scalar<Scalar.UnitLength> getWidth() {
        return Scalar.UnitLength.parseLength(width);
    }

    public Scalar<Scalar.UnitLength> getHeight() {
        return Scalar.UnitLength.parseLength(height);
    }

    public Scalar<Scalar.UnitLength> getBleedMarginHorizontal() {
        return Scalar.UnitLength.parseLength(bleedMarginHorizontal);
    }

    public Scalar<Scalar.UnitLength> getBleedMarginVertical() {
        return Scalar.UnitLength.parseLength(bleedMarginVertical);
    }

    public Scalar<Scalar.UnitLength> getSafeMarginHorizontal() {
        return Scalar.UnitLength.parseLength(safeMarginHorizontal);
    }

    public Scalar<Scalar.UnitLength> getSafeMarginVertical() {
        return Scalar.UnitLength.parseLength(safeMarginVertical);
    }
}
