/*
 * Holds one markup string, written as CDATA inside a markup XML element; equality, hashCode and
 * the Hashable digest all depend only on that string, and null is allowed.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.CDATA;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "markup")
public class Markup implements Hashable {
    @CDATA
    private String markup;

    Markup() {

    }

    /**
     * Copies the string reference; strings are immutable, so the copy stays equal to the source
     * until setMarkup is called on either one.
     */
    static Markup createCopy(Markup other) {
        Markup markup = new Markup();
        markup.markup = other.markup;
        return markup;
    }


    public String getMarkup() {
        return markup;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    @Override
    public void hash(HashCalculator calculator) {
        calculator.update(markup);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Markup that = (Markup) o;
        return markup != null ? markup.equals(that.markup) : that.markup == null;
    }

    @Override
    public int hashCode() {
        return markup != null ? markup.hashCode() : 0;
    }
}
