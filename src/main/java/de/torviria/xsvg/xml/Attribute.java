/*
 * Names an XML attribute by namespace URI and by local name, which is its toString.
 */
package de.torviria.xsvg.xml;

/**
 * The name of an XML attribute and its namespace (null for unqualified attributes).
 */
public interface Attribute {
    String namespace();

    /**
     * The local name of the attribute.
     */
    String toString();
}
