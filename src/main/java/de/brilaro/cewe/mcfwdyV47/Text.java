/*
 * Holds one text item mapped to a text XML element: an address child, two boolean flags written as
 * attributes, the HTML-formatted text as a CDATA section, and optional outline and text-format
 * children. The clone method gives a copy whose outline and format can be changed without touching
 * the original's.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATA;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "text")
public class Text implements Serializable, Cloneable {

    @Element()
    private Address metaAddress;

    @Attribute( boolNumber = true )
    private boolean isAddressText;

    @Attribute( boolNumber = true )
    private boolean isSpineText;

    /**
     * The CDATA section keeps the HTML markup as raw character data instead of escaped element
     * content.
     */
    @CDATA
    private String htmlFormattingWithText;

    @Element
    private Outline outline;

    @Element
    private TextFormat textFormat;

    public Text() {

    }

    public boolean isSpineText() {
        return isSpineText;
    }

    public void setSpineText( boolean spineText ) {
        isSpineText = spineText;
    }

    public String getHtmlFormattingWithText() {
        return htmlFormattingWithText;
    }

    public void setHtmlFormattingWithText( String htmlFormattingWithText ) {
        this.htmlFormattingWithText = htmlFormattingWithText;
    }

    public Outline getOutline() {
        return outline;
    }

    public void setOutline( Outline outline ) {
        this.outline = outline;
    }

    public TextFormat getTextFormat() {
        return textFormat;
    }

    public void setTextFormat( TextFormat textFormat ) {
        this.textFormat = textFormat;
    }

    @Override
    protected Text clone() {
        // Builds the copy field by field with new Text() instead of super.clone(). The immutable
        // String is shared, while outline and textFormat are cloned when present and stay null
        // when absent.
        Text t = new Text();
        t.htmlFormattingWithText = this.htmlFormattingWithText;
        t.isSpineText = this.isSpineText;
        t.outline = this.outline == null ? null : this.outline.clone();
        t.textFormat = this.textFormat != null ? this.textFormat.clone() : null;
        return t;
    }

    public boolean isAddressText() {
        return isAddressText;
    }

    public void setAddressText( boolean addressText ) {
        isAddressText = addressText;
    }

    public Address getMetaAddress() {
        return metaAddress;
    }

    public void setMetaAddress( Address metaAddress ) {
        this.metaAddress = metaAddress;
    }
}
