/*
 * Contract for a translator, identified by an id, that maps one string to another.
 */
package de.torviria.xsvg;

public interface TextTranslator {

    String getId();

    String translate(String toTranslate);

}
