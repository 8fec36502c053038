/*
 * Holds the character content of a terms text element; the Text annotation maps it onto a single
 * String.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "terms_text")
public class TermsText implements java.io.Serializable {

    @Text
    protected String text;


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
