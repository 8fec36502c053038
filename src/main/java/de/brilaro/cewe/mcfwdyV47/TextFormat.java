/*
 * Groups font, color, margin and position settings for a piece of text under a blub root, with
 * every scalar as an attribute and an optional outline child. Product page numbering and text
 * items both use it. Numeric settings are boxed Integers, so each can be null when never set,
 * unlike primitive ints. clone produces a copy that a caller can change without touching the
 * original's outline.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "blub")
public class TextFormat implements Serializable, Cloneable {

    @Attribute
    private Integer verticalMargin;

    @Attribute
    private Integer fontitalics;

    @Attribute
    private Integer format;

    @Attribute
    private String fontfamily;

    @Attribute
    private Integer position;

    @Attribute
    private Integer fontsize;

    @Attribute
    private Integer fontbold;

    @Attribute
    private String bgcolor;

    @Attribute
    private String textcolor;

    @Attribute
    private String textstring;

    @Attribute
    private Integer margin;

    /**
     * Optional nested element that is null when the format has no outline; clone keeps that null
     * instead of creating one.
     */
    @Element
    private Outline outline;

    public TextFormat() {
    }

    public Integer getVerticalMargin() {
        return verticalMargin;
    }

    public void setVerticalMargin( Integer verticalMargin ) {
        this.verticalMargin = verticalMargin;
    }

    public Integer getFontitalics() {
        return fontitalics;
    }

    public void setFontitalics( Integer fontitalics ) {
        this.fontitalics = fontitalics;
    }

    public Integer getFormat() {
        return format;
    }

    public void setFormat( Integer format ) {
        this.format = format;
    }

    public String getFontfamily() {
        return fontfamily;
    }

    public void setFontfamily( String fontfamily ) {
        this.fontfamily = fontfamily;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition( Integer position ) {
        this.position = position;
    }

    public Integer getFontsize() {
        return fontsize;
    }

    public void setFontsize( Integer fontsize ) {
        this.fontsize = fontsize;
    }

    public Integer getFontbold() {
        return fontbold;
    }

    public void setFontbold( Integer fontbold ) {
        this.fontbold = fontbold;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor( String bgcolor ) {
        this.bgcolor = bgcolor;
    }

    public String getTextcolor() {
        return textcolor;
    }

    public void setTextcolor( String textcolor ) {
        this.textcolor = textcolor;
    }

    public String getTextstring() {
        return textstring;
    }

    public void setTextstring( String textstring ) {
        this.textstring = textstring;
    }

    public Integer getMargin() {
        return margin;
    }

    public void setMargin( Integer margin ) {
        this.margin = margin;
    }

    public Outline getOutline() {
        return outline;
    }

    public void setOutline( Outline outline ) {
        this.outline = outline;
    }

    /**
     * Public, unlike the protected clone in Text, so other classes can copy a format directly;
     * Text.clone relies on this to copy its own textFormat.
     */
    @Override
    public TextFormat clone() {
        // A fresh instance is filled field by field. Strings and Integers are immutable and can be
        // shared, while the outline is cloned so the copy does not share it with the original.
        TextFormat f = new TextFormat();
        f.bgcolor = this.bgcolor;
        f.fontbold = this.fontbold;
        f.fontfamily = this.fontfamily;
        f.fontitalics = this.fontitalics;
        f.fontsize = this.fontsize;
        f.format = this.format;
        f.margin = this.margin;
        f.outline = this.outline == null ? null : this.outline.clone();
        f.position = this.position;
        f.textcolor = this.textcolor;
        f.textstring = this.textstring;

        return f;
    }
}
