/*
 * Holds one markup string that is serialized as the CDATA content of a markup element; createCopy
 * copies the string reference, and hash feeds only that string to the calculator.
 */
package de.brilaro.cewe.wdyppm.v20141215;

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

    static Markup createCopy(Markup other) {
        Markup result = new Markup();
        result.markup = other.markup;
        return result;
    }

    public String getMarkup() {
        return markup;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        hashCalculator.update(markup);
    }
}
