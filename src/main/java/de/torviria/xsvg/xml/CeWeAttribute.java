/*
 * Lists the attributes of the xsvg namespace. Each constant gives its local name through toString
 * and the shared NAMESPACE through namespace(), so callers can pass it wherever an Attribute is
 * expected.
 */
package de.torviria.xsvg.xml;

import java.util.Locale;

/**
 * The attributes of the xsvg namespace, named by the lowercased constant unless given.
 */
public enum CeWeAttribute implements Attribute {
    CATEGORY,
    CLICK,
    CONTENT_OPERATIONS,
    /**
     * The name is given explicitly because lowercasing the constant would give "contentref".
     */
    CONTENTREF("content_ref"),
    CONTENT_ID,
    CUSTOM_FILL,
    DEFAULT_TEXT,
    DESIGN_ELEMENT_ID,
    DESIGN_ID,
    DEFAULT_ROTATION,
    EMBEDID,
    HAS_INITIAL_REFERENCE,
    HAS_VARIANTS,
    HEIGHT,
    HIRESREF,
    IMAGE_TYPE,
    LAYERTYPE,
    LAYOUT_SUPPORT,
    PREVIEWREF,
    PRICECLASS,
    PRODUCTION_ROTATION,
    PRODUCTS,
    RESOLUTION,
    ROTATION_OF_CONTENT,
    SUBCATEGORIES,
    SUPPORTED_ROTATION,
    TEMPLATE_ID,
    THUMBNAIL,
    TRIMMING,
    TRIMMING_BOTTOM,
    TRIMMING_LEFT,
    TRIMMING_RIGHT,
    TRIMMING_TOP,
    VIDEO_FILE,
    VIDEO_FRAMES,
    VIDEO_QRCODE,
    WIDTH;

    /**
     * CeWeTag uses this same URI, so tags and attributes share one namespace.
     */
    public static final String NAMESPACE = "http://www.torviria.de/xsvg/1.0";
    private final String tag;

    CeWeAttribute() {
        // Locale.ROOT keeps the lowercasing independent of the default locale, which could
        // otherwise change how 'I' in names such as EMBEDID is lowercased.
        this.tag = name().toLowerCase(Locale.ROOT);
    }

    CeWeAttribute(String tag) {
        this.tag = tag;
    }

    @Override
    public String namespace() {
        return NAMESPACE;
    }

    @Override
    public String toString() {
        return tag;
    }
}
