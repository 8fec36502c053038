package de.torviria.xsvg.xml;

import org.xml.sax.Attributes;

/**
 * Access to SAX attributes by {@link Attribute}.
 */
public final class SAXUtil {

    private SAXUtil() {
    }

    public static boolean hasAttribute(Attributes attributes, Attribute attribute) {
        return getAttributeString(attributes, attribute) != null;
    }

    /**
     * The value, or null if absent; unqualified attributes are looked up by local name.
     */
    public static String getAttributeString(Attributes attributes, Attribute attribute) {
        String ns = attribute.namespace();
        String value = attributes.getValue(ns == null ? "" : ns, attribute.toString());
        if (value == null && ns == null) {
            value = attributes.getValue(attribute.toString());
        }
        return value;
    }

    /**
     * The attribute as number; a trailing unit (e.g. "mm", "px") is ignored.
     *
     * @throws NumberFormatException if it is absent or no number
     */
    public static float getAttributeFloat(Attributes attributes, Attribute attribute) {
        String s = getAttributeString(attributes, attribute);
        if (s == null) {
            throw new NumberFormatException("missing attribute " + attribute);
        }
        s = s.trim();
        int end = s.length();
        while (end > 0 && Character.isLetter(s.charAt(end - 1))) {
            end--;
        }
        return Float.parseFloat(s.substring(0, end));
    }
}
