/*
 * Holds the last-used text formatting as flat attributes of a lastTextFormat XML element: font
 * family, size, style flags, colors, outline settings, margin width and alignment. Its numeric and
 * flag fields are primitives, so an unset instance reports 0 and false rather than null, unlike
 * the boxed fields of TextFormat. It has no nested elements and does not implement Cloneable.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name="lastTextFormat")
public class TextFormat2 implements Serializable {

	/**
	 * Public constant alignment string. textAlignement is a plain String, so it can hold this
	 * value or any other.
	 */
	public static final String TEXTALIGNMENT_LEFT = "ALIGNLEFT";
	
	@Attribute
	private String fontFamily;

	@Attribute
	private boolean isBold;

	@Attribute
	private boolean isItalic;

	@Attribute
	private int fontSize;

	@Attribute
	private boolean isUnderlined;

	@Attribute
	private int marginWidth;

	@Attribute
	private String fontFGColor;

	@Attribute
	private boolean hasOutline;

	@Attribute
	private String fontOutlineColor;

	@Attribute
	private int fontOutlineWidth;

	@Attribute
	private String textAlignement;

	public TextFormat2() {

	}

	public String getFontFGColor() {
		return fontFGColor;
	}

	public void setFontFGColor( String fontFGColor ) {
		this.fontFGColor = fontFGColor;
	}

	public boolean isHasOutline() {
		return hasOutline;
	}

	public void setHasOutline( boolean hasOutline ) {
		this.hasOutline = hasOutline;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily( String fontFamily ) {
		this.fontFamily = fontFamily;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize( int fontSize ) {
		this.fontSize = fontSize;
	}

	public boolean isUnderlined() {
		return isUnderlined;
	}

	/**
	 * Bean-style setter named without the is prefix, while the matching getters keep it, as in
	 * isUnderlined and isHasOutline.
	 */
	public void setUnderlined( boolean isUnderlined ) {
		this.isUnderlined = isUnderlined;
	}

	public boolean isItalic() {
		return isItalic;
	}

	public void setItalic( boolean isItalic ) {
		this.isItalic = isItalic;
	}

	public int getMarginWidth() {
		return marginWidth;
	}

	public void setMarginWidth( int marginWidth ) {
		this.marginWidth = marginWidth;
	}

	public boolean isBold() {
		return isBold;
	}

	public void setBold( boolean isBold ) {
		this.isBold = isBold;
	}

	public String getTextAlignement() {
		return textAlignement;
	}

	public void setTextAlignement( String textAlignement ) {
		this.textAlignement = textAlignement;
	}

	public String getFontOutlineColor() {
		return fontOutlineColor;
	}

	public void setFontOutlineColor( String fontOutlineColor ) {
		this.fontOutlineColor = fontOutlineColor;
	}

	public int getFontOutlineWidth() {
		return fontOutlineWidth;
	}

	public void setFontOutlineWidth( int fontOutlineWidth ) {
		this.fontOutlineWidth = fontOutlineWidth;
	}

}
