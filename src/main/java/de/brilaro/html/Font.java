/*
 * Reads font properties from an inline CSS parser into its sub-objects (family, weight, size,
 * color, decoration, style) and then resolves a typeface from the graphics font manager. If the
 * family is unknown, it falls back to the "Arezzo" family at normal weight, upright. parse stores
 * the parser, and setThroughAndroidFont later uses it to push changes back into the DOM, so parse
 * must run first.
 */
package de.brilaro.html;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;

import org.slf4j.LoggerFactory;

/**
 * CSS extension to deal with font stuff
 */
public class Font {
    private Length mSize = new Length();
    private Color mColor = new Color();

    private FontFamily mFontFamily = new FontFamily();
    private FontWeight mFontWeight = new FontWeight();
    //treat underline as font element, because its a bit annoying to handle it separate
    private TextDecoration mTextDecoration = new TextDecoration();
    private FontStyle mFontStyle = new FontStyle();
    private ITypeface mFont;
    private IGraphics mGraphics;
    private SimpleCSSInlineParser mParser;

    public Font(IGraphics graphics) {
        mGraphics = graphics;
    }

    /**
     * Each sub-object reads its own CSS property first. Typeface resolution afterwards depends on
     * the parsed family name, weight and italic flag.
     */
    public void parse(SimpleCSSInlineParser parser) {
        mParser = parser;
        getFontFamily().parse(parser);
        getFontWeight().parse(parser);
        getSize().parse(parser, "font-size");
        getColor().parse(parser);
        getTextDecoration().parse(parser);
        getFontStyle().parse(parser);

        // Cleared before the lookup, so if the lookup throws, no stale typeface from an earlier
        // parse is left behind.
        mFont = null;
        com.brilaro.wdg.FontFamily family = mGraphics.getFontManager().getFontFamily(getFontFamily().getName());

        if (family != null) {
            com.brilaro.wdg.FontStyle.Slant slant = mFontStyle.isItalic() ?
                    com.brilaro.wdg.FontStyle.Slant.ITALIC_SLANT : com.brilaro.wdg.FontStyle.Slant.UPRIGHT_SLANT;
            mFont = family.getTypeface(mFontWeight.getWeight(), slant);
            if (mFont == null) {
                // A known family that lacks the requested weight and slant is an error here, not a
                // reason to fall back.
                throw new ExceptionMissingFont("found family " + family.getName() + " but no typeface");
            }
        } else {
            LoggerFactory.getLogger(getClass()).warn("cannot find font: {}", getFontFamily().getName());
            //FIXME get fallback from configuration or font stack
            com.brilaro.wdg.FontFamily ff = mGraphics.getFontManager().getFontFamily("Arezzo");
            if (ff == null) {
                throw new ExceptionMissingFont("Cannot find font Arezzo as fallback of " + getFontFamily().getName());
            }
            mFont = ff.getTypeface(com.brilaro.wdg.FontStyle.Weight.NORMAL_WEIGHT, com.brilaro.wdg.FontStyle.Slant.UPRIGHT_SLANT);
            if (mFont == null) {
                throw new ExceptionMissingFont("found family Arezzo but no typeface");
            }
        }
    }

    public Length getSize() {
        return mSize;
    }

    public void setSize(Length size) {
        mSize = size;
    }

    public Color getColor() {
        return mColor;
    }

    public void setColor(Color color) {
        mColor = color;
    }

    public FontFamily getFontFamily() {
        return mFontFamily;
    }

    public void setFontFamily(FontFamily fontFamily) {
        mFontFamily = fontFamily;
    }

    public FontWeight getFontWeight() {
        return mFontWeight;
    }

    public void setFontWeight(FontWeight fontWeight) {
        mFontWeight = fontWeight;
    }

    public TextDecoration getTextDecoration() {
        return mTextDecoration;
    }

    public void setTextDecoration(TextDecoration textDecoration) {
        mTextDecoration = textDecoration;
    }

    public FontStyle getFontStyle() {
        return mFontStyle;
    }

    public void setFontStyle(FontStyle fontStyle) {
        mFontStyle = fontStyle;
    }

    /**
     * Copies weight, italic flag and family name from the typeface, then writes back through the
     * stored parser. Calling this before parse fails because mParser is still null.
     */
    public void setThroughAndroidFont(ITypeface typeface) {
        mFontWeight.setWeight(typeface.getFontStyle().getWeight(), false);
        mFontStyle.setItalic(typeface.getFontStyle().isItalic(), false);
        mFontFamily.setName(typeface.getFamilyName(), false);
        mFont = typeface;
        mParser.updateDOM();
    }

    /**
     * Null until parse has run.
     */
    public ITypeface getTypeface() {
        return mFont;
    }
}
