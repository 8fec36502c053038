package de.brilaro.wdg.android;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.WDPaint;
import de.brilaro.wdg.WDPath;
import de.brilaro.wdg.WDPathEffect;
import de.brilaro.wdg.WDTypeface;
import de.brilaro.wdg.Xfermode;

import java.util.Locale;

/**
 * Adapts the platform-neutral paint interface onto an android.graphics.Paint. Every setter writes
 * straight through to the wrapped Paint, so getDelegate() always reflects the latest state.
 */
public class AWDPaint implements WDPaint {

    private final Paint paint;

    /**
     * Returns the live Paint, not a copy. Changes made through it bypass this wrapper, so
     * getXfermode() can then disagree with what the Paint actually uses.
     */
    public Paint getDelegate(){
        return paint;
    }

    /**
     * Kept alongside the Paint because the Paint only holds the platform Xfermode. getXfermode()
     * needs the original wrapper object to hand back.
     */
    private Xfermode wdXfermode;


    /**
     * These values mirror the bit layout passed to setFlags and returned by getFlags. Combine them
     * with bitwise OR, for example ANTI_ALIAS_FLAG | DITHER_FLAG = 0x05.
     */
    public static final int ANTI_ALIAS_FLAG = 0x01;
    public static final int FILTER_BITMAP_FLAG = 0x02;
    public static final int DITHER_FLAG = 0x04;
    public static final int UNDERLINE_TEXT_FLAG = 0x08;
    public static final int STRIKE_THRU_TEXT_FLAG = 0x10;
    public static final int FAKE_BOLD_TEXT_FLAG = 0x20;
    public static final int LINEAR_TEXT_FLAG = 0x40;
    public static final int SUBPIXEL_TEXT_FLAG = 0x80;
    public static final int DEV_KERN_TEXT_FLAG = 0x100;

    /**
     * The cursor options reuse a two-bit scheme: bit 0 means "at" and bit 1 means "before".
     * CURSOR_AT_OR_BEFORE = 0x3 sets both, CURSOR_AFTER = 0x0 sets neither, and CURSOR_AT = 0x4
     * stands apart.
     */
    public static final int CURSOR_AFTER = 0x0;
    public static final int CURSOR_AT_OR_AFTER = 0x1;
    public static final int CURSOR_AT_OR_BEFORE = 0x3;
    public static final int CURSOR_BEFORE = 0x2;
    public static final int CURSOR_AT = 0x4;

    public static final int DIRECTION_LTR = 0;
    public static final int DIRECTION_RTL = 1;

    /**
     * The BIDI_* values are listed for setBidiFlags, but that method currently throws. No code
     * here reads them.
     */
    public final static int BIDI_LTR = 0x0;
    public final static int BIDI_RTL = 0x1;
    public final static int BIDI_DEFAULT_LTR = 0x2;
    public final static int BIDI_DEFAULT_RTL = 0x3;
    public final static int BIDI_FORCE_LTR = 0x4;
    public final static int BIDI_FORCE_RTL = 0x5;

    public static final int HINTING_OFF = 0x0;
    public static final int HINTING_ON = 0x1;

    public AWDPaint(){
        paint = new Paint();
    }

    /**
     * Copies the given Paint instead of keeping a reference, so later changes to the caller's
     * Paint do not leak into this wrapper, and the reverse holds too.
     */
    public AWDPaint(Paint paint){
        this.paint = new Paint(paint);
    }

    /**
     * Restores the paint to its default settings.
     */
    @Override
    public void reset() {
        // Resets only the Paint. wdXfermode is not cleared, so after reset() getXfermode() can
        // still return the previously set mode.
        paint.reset();
    }

    /**
     * Copy the data from the paint src into this paint.
     *
     * @param src
     */
    @Override
    public void set(WDPaint src) {
        throw new NotYetImplementedException();
    }

    /**
     * Whether the text should be scaled to a compatible size when
     * drawn on the canvas.
     *
     * @param compatibilityScaling
     */
    @Override
    public void setCompatibilityScaling(float compatibilityScaling) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getBidiFlags() {
        throw new NotYetImplementedException();
    }

    /**
     * Controls how the text is to be drawn according to its BiDi level.
     *
     * @param flags
     * @see #BIDI_DEFAULT_RTL
     * @see #BIDI_DEFAULT_LTR
     * @see #BIDI_FORCE_RTL
     * @see #BIDI_FORCE_LTR
     */
    @Override
    public void setBidiFlags(int flags) {
        throw new NotYetImplementedException();
    }

    /**
     * Returns the Paint's full flag word. It can include bits not listed among the constants
     * above.
     */
    @Override
    public int getFlags() {
        return paint.getFlags();
    }

    /**
     * Set the paint's flags. Use the Flag enum to specific flag values.
     *
     * @param flags The new flag bits for the paint
     */
    @Override
    public void setFlags(int flags) {
        // Replaces every flag bit at once. To change a single flag without touching the others,
        // use the matching boolean setter.
        paint.setFlags(flags);
    }

    /**
     * Returns the Paint's hinting mode, compared against HINTING_OFF and HINTING_ON.
     */
    @Override
    public int getHinting() {
        return paint.getHinting();
    }

    /**
     * Controls whether hinting is enabled for characters.
     *
     * @param mode The hinting mode
     */
    @Override
    public void setHinting(int mode) {
        paint.setHinting(mode);
    }

    /**
     * Helper for getFlags(), returning true if ANTI_ALIAS_FLAG bit is set
     * AntiAliasing smooths out the edges of what is being drawn, but is has
     * no impact on the interior of the shape. See setDither() and
     * setFilterBitmap() to affect how colors are treated.
     *
     * @return true if the antialias bit is set in the paint's flags.
     */
    @Override
    public boolean isAntiAlias() {
        return paint.isAntiAlias();
    }

    /**
     * Helper for setFlags(), setting or clearing the ANTI_ALIAS_FLAG bit
     * AntiAliasing smooths out the edges of what is being drawn, but is has
     * no impact on the interior of the shape. See setDither() and
     * setFilterBitmap() to affect how colors are treated.
     *
     * @param aa true to enable antialiasing, false to disable it
     */
    @Override
    public void setAntiAlias(boolean aa) {
        paint.setAntiAlias(aa);
    }

    /**
     * Helper for getFlags(), returning true if DITHER_FLAG bit is set
     * scharfe Farbverläufe
     *
     * @return true if the dithering bit is set in the paint's flags.
     */
    @Override
    public boolean isDither() {
        return paint.isDither();
    }

    /**
     * Helper for setFlags(), setting or clearing the DITHER_FLAG bit
     * Dithering affects how colors that are higher precision than the device
     * are down-sampled. No dithering is generally faster, but higher precision
     * colors are just truncated down (e.g. 8888 -> 565). Dithering tries to
     * distribute the error inherent in this process, to reduce the visual
     * artifacts.
     *
     * @param dither true to enable dithering, false to disable
     */
    @Override
    public void setDither(boolean dither) {
        paint.setDither(dither);
    }

    /**
     * Helper for getFlags(), returning true if LINEAR_TEXT_FLAG bit is set
     *
     * @return true if the lineartext bit is set in the paint's flags
     */
    @Override
    public boolean isLinearText() {
        return paint.isLinearText();
    }

    /**
     * Helper for setFlags(), setting or clearing the LINEAR_TEXT_FLAG bit
     *
     * @param linearText true to set the linearText flag
     */
    @Override
    public void setLinearText(boolean linearText) {
        paint.setLinearText(linearText);
    }

    /**
     * Helper for getFlags(), returning true if SUBPIXEL_TEXT_FLAG bit is set
     *
     * @return true if the subpixel bit is set in the paint's flags
     */
    @Override
    public boolean isSubpixelText() {
        return paint.isSubpixelText();
    }

    /**
     * Helper for setFlags(), setting or clearing the SUBPIXEL_TEXT_FLAG bit
     *
     * @param subpixelText true to set the subpixelText flag
     */
    @Override
    public void setSubpixelText(boolean subpixelText) {
        paint.setSubpixelText(subpixelText);
    }

    /**
     * Helper for getFlags(), returning true if UNDERLINE_TEXT_FLAG bit is set
     *
     * @return true if the underlineText bit is set in the paint's flags.
     */
    @Override
    public boolean isUnderlineText() {
        return paint.isUnderlineText();
    }

    /**
     * Helper for setFlags(), setting or clearing the UNDERLINE_TEXT_FLAG bit
     *
     * @param underlineText true to set the underlineText flag
     */
    @Override
    public void setUnderlineText(boolean underlineText) {
        paint.setUnderlineText(underlineText);
    }

    /**
     * Helper for getFlags(), returning true if STRIKE_THRU_TEXT_FLAG bit is set
     *
     * @return true if the strikeThruText bit is set in the paint's flags.
     */
    @Override
    public boolean isStrikeThruText() {
        return paint.isStrikeThruText();
    }

    /**
     * Helper for setFlags(), setting or clearing the STRIKE_THRU_TEXT_FLAG bit
     *
     * @param strikeThruText true to set the strikeThruText flag
     */
    @Override
    public void setStrikeThruText(boolean strikeThruText) {
        paint.setStrikeThruText(strikeThruText);
    }

    /**
     * Helper for getFlags(), returning true if FAKE_BOLD_TEXT_FLAG bit is set.
     * @return true if the fakeBoldText bit is set in the paint's flags.
     */
    @Override
    public boolean isFakeBoldText() {
        return paint.isFakeBoldText();
    }

    /**
     * Helper for setFlags(), setting or clearing the FAKE_BOLD_TEXT_FLAG bit.
     * @param fakeBoldText      true to set the fakeBoldText flag
     */
    @Override
    public void setFakeBoldText(boolean fakeBoldText) {
        paint.setFakeBoldText(fakeBoldText);
    }

    /**
     * Helper for getFlags(), returning true if FILTER_BITMAP_FLAG bit is set.
     * @return true if the filterBitmap bit is set in the paint's flags.
     */
    @Override
    public boolean isFilterBitmap() {
        return paint.isFilterBitmap();
    }

    /**
     * Helper for setFlags(), setting or clearing the FILTER_BITMAP_FLAG bit
     * @param filterBitmap true to set the filterBitmap flag
     */
    @Override
    public void setFilterBitmap(boolean filterBitmap) {
        paint.setFilterBitmap(filterBitmap);
    }

    /**
     * Stores the wrapper before converting it. The delegate is cast to android.graphics.Xfermode,
     * so a mode that was not built for Android fails with ClassCastException, and a null argument
     * fails with NullPointerException. The argument itself is returned.
     */
    @Override
    public Xfermode setXfermode(Xfermode wdXfermode) {
        this.wdXfermode = wdXfermode;
        android.graphics.Xfermode delegate = (android.graphics.Xfermode) wdXfermode.getDelegate();
        paint.setXfermode(delegate);
        return this.wdXfermode;
    }

    /**
     * Returns only what was last passed to setXfermode. It is null if none was set or if the mode
     * was set directly on the delegate.
     */
    @Override
    public Xfermode getXfermode() {
        return this.wdXfermode;
    }

    /**
     * Return the paint's style, used for controlling how primitives'
     * geometries are interpreted (except for drawText, which
     * always assumes FILL)
     *
     * @return the paint's style setting (Fill, Stroke, Fillandstroke)
     */
    @Override
    public Style getStyle() {
        throw new NotYetImplementedException();
    }

    /**
     * Set the paint's style, used for controlling how primitives'
     * geometries are interpreted (except for drawText, which
     * always assumes FILL)
     *
     * @param style The new style to set in the paint
     */
    @Override
    public void setStyle(Style style) {
        // Each neutral Style is mapped to its Android counterpart by name. A null style throws
        // NullPointerException when the switch reads it.
        switch (style) {
            case FILL:
                paint.setStyle(Paint.Style.FILL);
                break;
            case FILL_AND_STROKE:
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                break;
            case STROKE:
                paint.setStyle(Paint.Style.STROKE);
                break;
            default:
                throw new NotYetImplementedException();
        }
    }

    /**
     * Return the paint's color. Note that the color is a 32bit value
     * containing alpha as well as r,g,b. This 32bit value is not premultiplied,
     * meaning that its alpha can be any value, regardless of the values of r,g,b.
     * See the Color class for more details.
     *
     * @return the paint's color (and alpha).
     */
    @Override
    public int getColor() {
        return paint.getColor();
    }

    /**
     * Set the paint's color. Note that the color is an int containing alpha
     * as well as r,g,b. This 32bit value is not premultiplied, meaning that
     * its alpha can be any value, regardless of the values of r,g,b.
     * See the Color class for more details.
     *
     * @param color the new color (including alpha) to set in the paint.
     */
    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Helper to getColor() that just returns the color's alpha value. This is
     * the same as calling getColor() >>> 24. It always returns a value between
     * 0 (completely transparent) and 255 (completely opaque).
     *
     * @return the alpha component of the paint's color.
     */
    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    /**
     * Helper to setColor(), that only assigns the color's alpha value
     *
     * @param a The new alpha component (0..255) of the paint's color.
     */
    @Override
    public void setAlpha(int a) {
        paint.setAlpha(a);
    }

    /**
     * Helper to setColor(), that takes a,r,g,b and constructs the color int
     *
     * @param a The new alpha component (0..255) of the paint's color.
     * @param r The new red component (0..255) of the paint's color.
     * @param g The new green component (0..255) of the paint's color.
     * @param b The new blue component (0..255) of the paint's color.
     */
    @Override
    public void setARGB(int a, int r, int g, int b) {
        paint.setARGB(a, r, g, b);
    }

    /**
     * Return the width for stroking.
     * <p/>
     * A value of 0 strokes in hairline mode.
     * Hairlines always draw a single pixel independent of the canva's matrix/transform.
     *
     * @return the paint's stroke width, used whenever the paint's style is
     * Stroke or StrokeAndFill.
     */
    @Override
    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    /**
     * Set the width for stroking.
     * <p/>
     * A value of 0 strokes in hairline mode.
     * Hairlines always draw a single pixel independent of the canva's matrix/transform.
     *
     * @param width set the paint's stroke width, used whenever the paint's
     *              style is "Stroke" or "StrokeAndFill".
     */
    @Override
    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    /**
     * Return the paint's stroke miter value. Used to control the behavior
     * of miter joins when the joins angle is sharp.
     *
     * @return the paint's miter value
     */
    @Override
    public float getStrokeMiter() {
        return paint.getStrokeMiter();
    }

    /**
     * Set the paint's stroke miter value. This is used to control the behavior
     * of miter joins when the joins angle is sharp.
     *
     * @param miter set the miter limit on the paint
     */
    @Override
    public void setStrokeMiter(float miter) {
        paint.setStrokeMiter(miter);
    }

    /**
     * Return the paint's Cap, controlling how the start and end of stroked
     * lines and paths are treated.
     *
     * @return the line cap style for the paint, used whenever the paint's
     * style is Stroke or StrokeAndFill.
     */
    @Override
    public Cap getStrokeCap() {
        throw new NotYetImplementedException();
    }

    /**
     * Set the paint's Cap.
     *
     * @param cap set the paint's line cap style
     */
    @Override
    public void setStrokeCap(Cap cap) {
        throw new NotYetImplementedException();
    }

    /**
     * @return the paint's Join, used whenever the paint's style is
     * Stroke or StrokeAndFill.
     */
    @Override
    public Join getStrokeJoin() {
        // The Android join is translated back to the neutral enum. A join value outside the three
        // listed ends in NotYetImplementedException instead of a silent default.
        switch (paint.getStrokeJoin()) {
            case BEVEL:
                return Join.BEVEL;
            case MITER:
                return Join.MITER;
            case ROUND:
                return Join.ROUND;
            default:
                throw new NotYetImplementedException();
        }
    }

    /**
     * Set the paint's Join.
     *
     * @param join set the paint's Join, used whenever the paint's style is
     *             Stroke or StrokeAndFill.
     */
    @Override
    public void setStrokeJoin(Join join) {
        // Mirror of getStrokeJoin, so a value set here reads back unchanged. A null join throws
        // NullPointerException.
        switch (join) {
            case BEVEL:
                paint.setStrokeJoin(Paint.Join.BEVEL);
                break;
            case MITER:
                paint.setStrokeJoin(Paint.Join.MITER);
                break;
            case ROUND:
                paint.setStrokeJoin(Paint.Join.ROUND);
                break;
            default:
                throw new NotYetImplementedException();
        }
    }

    /**
     * This draws a shadow layer below the main layer, with the specified
     * offset and color, and blur radius. If radius is 0, then the shadow
     * layer is removed.
     * @param radius
     * @param dx
     * @param dy
     * @param color
     */
    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        throw new NotYetImplementedException();
    }

    @Override
    public void clearShadowLayer() {
        throw new NotYetImplementedException();
    }

    //Text stuff

    /**
     * Return the paint's text size(gleich  wie Font size)
     *
     * @return the paint's text size.
     */
    @Override
    public float getTextSize() {
        return paint.getTextSize();
    }

    /**
     * Set the paint's text size.
     *
     * @param textSize set the paint's text size. This value must be > 0
     */
    @Override
    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    /**
     * Adjusts how wide the font will be compared to the default scale
     *
     * @return public the current scale on the text.
     */
    @Override
    public float getTextScaleX() {
        return paint.getTextScaleX();
    }

    /**
     * Adjusts how wide the font  will be compared to the default scale
     * Ranges greater than 1.0 will increase the width in relation to the baseline.
     *
     * @param scaleX set the paint's X-axis scale on the text.
     */
    @Override
    public void setTextScaleX(float scaleX) {
        paint.setTextScaleX(scaleX);
    }

    /**
     * Creates an oblique font as if by skewing the X-axis.
     * Via a negative skew all the y > 0 points are shifted to the left, and
     * all the y < 0 points are shifted to the right.
     * Skewing angle is arctan(skew).
     *
     * @return the amount by which the X-axis is "skewed": 0 = no skew; -0.25 = left tilt; 0.25 = right tilt.
     */
    @Override
    public float getTextSkewX() {
        return paint.getTextSkewX();
    }

    /**
     * Creates an oblique font as if by shearing the x-axis. Via a negative shear
     * factor all the y > 0 points are shifted to the left, and all the y < 0
     * points are shifted to the right. Shear factor is tangent of the angle.
     * @param skewX set the amount by which the X-axis is "skewed" for fake oblique: 0 = no skew;
     *              -0.25 = left tilt; 0.25 = right tilt.
     *
     */
    @Override
    public void setTextSkewX(float skewX) {
        paint.setTextSkewX(skewX);
    }

    /**
     * Return the paint's ascent(maximum height above the baseline for any character in the font )
     *
     * @return the ascent defined by the paint's Typeface and textSize.
     */
    @Override
    public float ascent() {
        return paint.ascent();
    }

    /**
     * Return the paint's descent(maximum height below the baseline for any character in the font)
     *
     * @return the descent of the paint's Typeface and textSize.
     */
    @Override
    public float descent() {
        return paint.descent();
    }

    /**
     * Return the recommend line spacing based on the current typeface and text size.
     *
     * @return the recommended line spacing
     */
    @Override
    public float getFontSpacing() {
        return paint.getFontSpacing();
    }

    /**
     * Return the width of the text.
     *
     * @param text    The text to measure
     * @param index    The index of the first character to start measuring
     * @param count    THe number of characters to measure, beginning with start
     * @return The width of the text
     */

    @Override
    public float measureText(char[] text, int index, int count) {
        throw new NotYetImplementedException();
    }

    /**
     * Here start and end are character positions (end exclusive), not a count. For example,
     * measureText("abcd", 1, 3) measures "bc".
     */
    @Override
    public float measureText(String text, int start, int end) {
        return paint.measureText(text , start, end);
    }

    @Override
    public float measureText(String text) {
        return paint.measureText(text);
    }

    @Override
    public float measureText(CharSequence text, int start, int end) {
        throw new NotYetImplementedException();
    }

    @Override
    public int breakText(char[] text, int index, int count, float maxWidth, float[] measuredWidth) {
        throw new NotYetImplementedException();
    }

    @Override
    public int breakText(CharSequence text, int start, int end, boolean measureForwards, float maxWidth, float[] measuredWidth) {
        throw new NotYetImplementedException();
    }

    @Override
    public int breakText(String text, boolean measureForwards, float maxWidth, float[] measuredWidth) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getTextWidths(char[] text, int index, int count, float[] widths) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getTextWidths(CharSequence text, int start, int end, float[] widths) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getTextWidths(String text, int start, int end, float[] widths) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getTextWidths(String text, float[] widths) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getTextGlyphs(String text, int start, int end, int contextStart, int contextEnd, int flags, char[] glyphs) {
        throw new NotYetImplementedException();
    }

    @Override
    public float getTextRunAdvances(char[] chars, int index, int count, int contextIndex, int contextCount, int flags, float[] advances, int advancesIndex) {
        throw new NotYetImplementedException();
    }

    @Override
    public float getTextRunAdvances(CharSequence text, int start, int end, int contextStart, int contextEnd, int flags, float[] advances, int advancesIndex) {
        throw new NotYetImplementedException();
    }

    @Override
    public float getTextRunAdvances(String text, int start, int end, int contextStart, int contextEnd, int flags, float[] advances, int advancesIndex) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getTextRunCursor(char[] text, int contextStart, int contextLength, int dir, int offset, int cursorOpt) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getTextRunCursor(CharSequence text, int contextStart, int contextEnd, int dir, int offset, int cursorOpt) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getTextRunCursor(String text, int contextStart, int contextEnd, int dir, int offset, int cursorOpt) {
        throw new NotYetImplementedException();
    }

    /**
     * @param text    The text to extract the path from
     * @param index    The index of the first character to extract
     * @param count    The number of characters to extract, beginning with start
     * @param x       The x coordinate of the text's origin
     * @param y       The y coordinate of the text's origin
     * @param path    The path to receive the data describing the text. Must be allocated by the caller.
     */
    @Override
    public void getTextPath(char[] text, int index, int count, float x, float y, WDPath path) {
        throw new NotYetImplementedException();
    }

    @Override
    public void getTextPath(String text, int start, int end, float x, float y, WDPath path) {
        throw new NotYetImplementedException();
    }

    /**
     * Builds a new platform RectF from the neutral rect's edges. Writes into the result do not
     * flow back to the argument.
     */
    private static RectF convert(de.brilaro.core.graphics.RectF rect){
        return new RectF(rect.left , rect.top, rect.right, rect.bottom);
    }

    /**
     * Same as the RectF converter: the returned Rect is a fresh object, not a view of the
     * argument.
     */
    private static Rect convert(de.brilaro.core.graphics.Rect rect){
        return new Rect(rect.left , rect.top, rect.right, rect.bottom);
    }

    /**
     * The Paint writes the bounds into the temporary Rect made by convert(). Its edges are then
     * copied back into the caller's bounds object.
     */
    @Override
    public void getTextBounds(String text, int start, int end, de.brilaro.core.graphics.Rect bounds) {
        Rect result = convert(bounds);
        paint.getTextBounds(text, start, end, result);
        bounds.left = result.left;
        bounds.top = result.top;
        bounds.right = result.right;
        bounds.bottom = result.bottom;
    }

    @Override
    public void getTextBounds(char[] chars, int start, int end, de.brilaro.core.graphics.Rect bounds) {
        throw new NotYetImplementedException();
    }

    /**
     * Returns the state of LCD text flag.
     * No equivalent in Java
     *
     * @return true if LCD is enabled for this paint.
     */
    @Override
    public boolean isLCDRenderText() {
        throw new NotYetImplementedException();
    }
;
    /**
     * Set whether or not drawing/measuring should be performed with LCD
     * enabled for this paint.
     * No equivalent in Java
     *
     * @param isLCDRenderText set boolean for specifying if LCD is enabled.
     */
    @Override
    public void setLCDRenderText(boolean isLCDRenderText) {
        throw new NotYetImplementedException();
    }


    /**
     * Whether or not the bitmap strike's advance widths are used.
     *
     * @return true of device and paint allows using bitmap strike's advance widths.
     */
    @Override
    public boolean isEmbeddedBitmapText() {
        throw new NotYetImplementedException();
    }

    /**
     * Set whether to use bitmap strikes for this paint.
     *
     * @param embedded set "True" to enable use of bitmap strikes - False otherwise.
     */@Override
    public void setEmbeddedBitmapText(boolean embedded) {
        throw new NotYetImplementedException();
    }

    /**
     * Return whether the hinter is allowed to auto-hint when no embedded hinting instructions are present in the font.
     *
     * @return If auto-text hinting is enabled then the true is returned.
     * Otherwise it returns false.
     * <p/>
     */
    @Override
    public boolean isAutohinted() {
        throw new NotYetImplementedException();
    }

    /**
     * Text hinting is on when enabled.
     *
     * @param useAutohinter - set the auto-text hinter on(true) or off(false)
     */@Override
    public void setAutohinted(boolean useAutohinter) {
        throw new NotYetImplementedException();
    }

    /**
     * Return whether the vertical text flag is set for this paint.
     *
     * @return true if the VERTICAL_TEXT is set, false otherwise
     */
    @Override
    public boolean isVerticalText() {
        throw new NotYetImplementedException();
    }

    /**
     * Set the vertical text flag for this paint.
     *
     * @param verticalText true if having a vertical text adding VERTICAL_TEXT_FLAG to flag list
     */
    @Override
    public void setVerticalText(boolean verticalText) {
        throw new NotYetImplementedException();
    }

    /**
     * Return whether the kerning-on-device flag is set for this paint.
     * <p/>
     * setting kerning on device switches support for device-specific kerning tables on
     *
     * @return true if the DEV_KERN_FLAG is set, false otherwise
     */
    @Override
    public boolean isDevKernText() {
        throw new NotYetImplementedException();
    }

    /**
     * Set the kerning-on-device flag for this paint.
     * <p/>
     * setting kerning on device might be less precise
     *
     * @param devKern true if kerning on the device(using font-specific kerning tables) shoud be enabled.
     */
    @Override
    public void setDevKernText(boolean devKern) {
        throw new NotYetImplementedException();
    }


    /**
     * Return the text alignment of the paint. The text alignment of the text
     * determines how the x coordinate passed to drawText is interpreted.LEFT
     *
     * @return the paint's Align value for drawing text.
     */
    @Override
    public Align getTextAlign() {
        throw new NotYetImplementedException();
    }

    /**
     * Set the paint's text alignment. This controls how the x coordinate passed
     * to drawText is interpreted.
     *
     * @param align set the text alignment for drawing text. The value affects elemente handling of text position
     *              please notice that there is no VerticalAlign property available
     */
    @Override
    public void setTextAlign(Align align) {
        throw new NotYetImplementedException();
    }

    @Override
    public Locale getTextLocale() {
        throw new NotYetImplementedException();
    }

    @Override
    public void setTextLocale(Locale locale) {
        throw new NotYetImplementedException();
    }

    /**
     * Fills the given path with the current paint attributes.
     *
     * @param src WDPath to be converted to a filled path
     * @param dst The WDPath that the fill will be applied to (must not be the src so that
                  the outline is unchanged.
     * @return true if the path should be filled
     */
    @Override
    public boolean getFillPath(WDPath src, WDPath dst) {
        throw new NotYetImplementedException();
    }

    /**
     * A new wrapper is created on every call, so two calls give different objects around the same
     * Typeface. Returns null when the Paint has no typeface.
     */
    public WDTypeface getTypeface() {
        if(paint.getTypeface() == null){
            return null;
        }
        else{
            return new AWDTypeface(paint.getTypeface());
        }
    }

    /**
     * Set or clear the typeface object.
     * <p/>
     * Pass null to clear any previous typeface. As a convenience, the parameter
     * passed is also returned.
     *
     * @param typeface May be null. The typeface to be installed in the paint
     * @return typeface
     */
    @Override
    public WDTypeface setTypeface(WDTypeface typeface) {
        // Only AWDTypeface instances are accepted; any other WDTypeface causes ClassCastException.
        // Passing null clears the typeface on the Paint.
        paint.setTypeface(typeface == null ? null : ((AWDTypeface) typeface).getDelegate());
        return typeface;
    }

    /**
     * Return the paint's path effect.
     *
     * @return pathEffect in paint or null
     */
    @Override
    public WDPathEffect getPathEffect() {
        throw new NotYetImplementedException();
    }

    /**
     * Set the paint's path effect.
     *
     * @param effect set the patheffect in paint, or clear
     *               the patheffect by passing null
     * @return effect pathEffect in paint
     */
    @Override
    public WDPathEffect setPathEffect(WDPathEffect effect) {
        throw new NotYetImplementedException();
    }
}
