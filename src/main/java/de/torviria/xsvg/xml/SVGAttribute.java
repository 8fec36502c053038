/*
 * Lists the SVG attributes the code reads; with no namespace, SAXUtil looks each one up under the
 * empty namespace, then by plain name.
 */
package de.torviria.xsvg.xml;

import java.util.Locale;

/**
 * The (unqualified) attributes of SVG elements.
 */
public enum SVGAttribute implements Attribute {
    CLASS,
    DISPLAY,
    FILL,
    HEIGHT,
    OPACITY,
    STYLE,
    TRANSFORM,
    WIDTH,
    X,
    Y;

    private final String tag;

    SVGAttribute() {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        this.tag = name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String namespace() {
        return null;
    }

    @Override
    public String toString() {
        return tag;
    }
}
