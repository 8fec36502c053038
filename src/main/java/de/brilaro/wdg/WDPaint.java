/*
 * Declares the drawing style for WDCanvas. It covers flags for anti-aliasing, dithering and text
 * rendering, colour and alpha, stroke geometry, a shadow layer, transfer mode, path effect and
 * typeface, and a broad text-measuring API. As in WDCanvas, the android.graphics imports take the
 * short names Rect and RectF, so getTextBounds spells out the core Rect.
 */
package de.brilaro.wdg;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Locale;


/**
 * A paint of the legacy drawing API.
 */
public interface WDPaint {
    void reset();
    void set(WDPaint src);
    void setCompatibilityScaling(float compatibilityScaling);
    int getBidiFlags();
    void setBidiFlags(int flags);
    int getFlags();
    void setFlags(int flags);
    int getHinting();
    void setHinting(int mode);
    boolean isAntiAlias();
    void setAntiAlias(boolean aa);
    boolean isDither();
    void setDither(boolean dither);
    boolean isLinearText();
    void setLinearText(boolean linearText);
    boolean isSubpixelText();
    void setSubpixelText(boolean subpixelText);
    boolean isUnderlineText();
    void setUnderlineText(boolean underlineText);
    boolean isStrikeThruText();
    void setStrikeThruText(boolean strikeThruText);
    boolean isFakeBoldText();
    void setFakeBoldText(boolean fakeBoldText);
    boolean isFilterBitmap();
    void setFilterBitmap(boolean filterBitmap);
    /**
     * Takes and returns the wrapper class Xfermode, not a PorterDuff.Mode; the platform object
     * sits inside it as its delegate.
     */
    Xfermode setXfermode(Xfermode wdXfermode);
    Xfermode getXfermode();
    Style getStyle();
    void setStyle(Style style);
    int getColor();
    void setColor(int color);
    int getAlpha();
    void setAlpha(int a);
    /**
     * Colour can be set as one ARGB int or as four components, and alpha can also be set on its
     * own.
     */
    void setARGB(int a, int r, int g, int b);
    float getStrokeWidth();
    void setStrokeWidth(float width);
    float getStrokeMiter();
    void setStrokeMiter(float miter);
    Cap getStrokeCap();
    void setStrokeCap(Cap cap);
    Join getStrokeJoin();
    void setStrokeJoin(Join join);
    void setShadowLayer(float radius, float dx, float dy, int color);
    void clearShadowLayer();
    float getTextSize();
    void setTextSize(float textSize);
    float getTextScaleX();
    void setTextScaleX(float scaleX);
    float getTextSkewX();
    void setTextSkewX(float skewX);
    float ascent();
    float descent();
    float getFontSpacing();
    /**
     * The measureText overloads accept a char array with index and count, a String with start and
     * end, a whole String, or a CharSequence range.
     */
    float measureText(char[] text, int index, int count);
    float measureText(String text, int start, int end);
    float measureText(String text);
    float measureText(CharSequence text, int start, int end);
    /**
     * Each breakText returns an int and takes a float array for the measured width. The
     * CharSequence and String forms also choose the direction with measureForwards.
     */
    int breakText(char[] text, int index, int count, float maxWidth, float[] measuredWidth);
    int breakText(CharSequence text, int start, int end, boolean measureForwards, float maxWidth, float[] measuredWidth);
    int breakText(String text, boolean measureForwards, float maxWidth, float[] measuredWidth);
    /**
     * Each getTextWidths fills a caller-provided float array for the given range and returns an
     * int.
     */
    int getTextWidths(char[] text, int index, int count, float[] widths);
    int getTextWidths(CharSequence text, int start, int end, float[] widths);
    int getTextWidths(String text, int start, int end, float[] widths);
    int getTextWidths(String text, float[] widths);
    int getTextGlyphs(String text, int start, int end, int contextStart, int contextEnd, int flags, char[] glyphs);
    /**
     * Text-run methods take a context range around the measured range; advances are written into
     * the array starting at advancesIndex.
     */
    float getTextRunAdvances(char[] chars, int index, int count, int contextIndex, int contextCount, int flags, float[] advances, int advancesIndex);
    float getTextRunAdvances(CharSequence text, int start, int end, int contextStart, int contextEnd, int flags, float[] advances, int advancesIndex);
    float getTextRunAdvances(String text, int start, int end, int contextStart, int contextEnd, int flags, float[] advances, int advancesIndex);
    int getTextRunCursor(char[] text, int contextStart, int contextLength, int dir, int offset, int cursorOpt);
    int getTextRunCursor(CharSequence text, int contextStart, int contextEnd, int dir, int offset, int cursorOpt);
    int getTextRunCursor(String text, int contextStart, int contextEnd, int dir, int offset, int cursorOpt);
    void getTextPath(char[] text, int index, int count, float x, float y, WDPath path);
    void getTextPath(String text, int start, int end, float x, float y, WDPath path);
    void getTextBounds(String text, int start, int end, de.brilaro.core.graphics.Rect bounds);
    void getTextBounds(char[] chars, int start, int end, de.brilaro.core.graphics.Rect bounds);
    boolean isLCDRenderText();
    void setLCDRenderText(boolean isLCDRenderText);
    boolean isEmbeddedBitmapText();
    void setEmbeddedBitmapText(boolean embedded);
    boolean isAutohinted();
    void setAutohinted(boolean useAutohinter);
    boolean isVerticalText();
    void setVerticalText(boolean verticalText);
    boolean isDevKernText();
    void setDevKernText(boolean devKern);
    Align getTextAlign();
    void setTextAlign(Align align);
    Locale getTextLocale();
    void setTextLocale(Locale locale);
    boolean getFillPath(WDPath src, WDPath dst);
    /**
     * Like setXfermode, the typeface and path-effect setters return a value.
     */
    WDTypeface setTypeface(WDTypeface typeface);
    WDPathEffect getPathEffect();
    WDPathEffect setPathEffect(WDPathEffect effect);

    /**
     * The four enums below are what the style, stroke cap, stroke join and text alignment
     * accessors exchange.
     */
    enum Style {
        FILL,
        STROKE,
        FILL_AND_STROKE
    }

    enum Cap {
        BUTT,
        ROUND,
        SQUARE
    }

    enum Join {
        MITER,
        ROUND,
        BEVEL
    }

    enum Align {
        LEFT,
        CENTER,
        RIGHT
    }
}
