/*
 * Lists the SVG elements the code matches, all in the SVG namespace, each with the element name it
 * has in the file.
 */
package de.torviria.xsvg.xml;

/**
 * The SVG elements the code looks for.
 */
public enum SVGTag implements TagName {
    /**
     * Constant names differ from element names, so toString gives the name as written, e.g. GROUP
     * gives "g".
     */
    CLIP_PATH("clipPath"),
    DEFS("defs"),
    GROUP("g"),
    IMAGE("image"),
    METADATA("metadata"),
    SVG("svg"),
    TEXT("text"),
    TSPAN("tspan");

    public static final String NAMESPACE = "http://www.w3.org/2000/svg";
    private final String tag;

    SVGTag(String tag) {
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
