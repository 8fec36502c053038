/*
 * Shapes a string into one draw record per code point and renders those records. Code points that
 * the paint's font lacks switch to a fallback font, and characters the strategy selects are drawn
 * through a scaled bitmap buffer. drawText and measureText both call updateCache, which converts
 * the text to code points and fills a reusable ShapedChar array with glyph, typeface, width and
 * pen position. That result is kept until the text reference, the position or the paint style
 * changes. A static, replaceable BitmapGlyphStrategy decides per character between native and
 * bitmap drawing and may swap the typeface. The same strategy object is the lock that serializes
 * shaping and drawing across all instances.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.core.lang.InterruptedRuntimeException;

import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

/**
 * A very simple TextShaper.<br>
 * - Check whether the code point has a glyph in the paint's font
 * - If missing, switch to another font which has the code point
 * - Check if a variation selector is applied (fe03): if yes: ignore in drawing
 * - reuses internal buffers
 */
public final class TextShaper {
    private static final boolean DEBUG = false;
    /**
     * Initial capacity of the per-character buffers; updateCache grows them when a text has more
     * code points, and they never shrink.
     */
    private static final int DEFAULT_SIZE = 16;
    /**
     * Cache key: the text reference and pen position, plus the paint style that updateCache
     * captured; sameStyle compares the paint against the style fields.
     */
    private String mCurrentText;
    private float mCurrentX;
    private float mCurrentY;
    private int mCurrentColor;
    private float mCurrentTextSize;
    private int mCurrentFlags;
    private ITypeface mCurrentTypeface;
    /**
     * Number of valid entries in the buffers; entries past it are stale leftovers from longer
     * texts.
     */
    private int mCharCount;
    private int[] mChars = new int[DEFAULT_SIZE];
    private char[] mGlyphs = new char[DEFAULT_SIZE];
    private ShapedChar[] mShapedChars = new ShapedChar[DEFAULT_SIZE];
    /**
     * Inclusive code point ranges that the range-based strategies draw as bitmaps.
     */
    public static final UnicodeRange[] sBitmapRegions = {
            new UnicodeRange("Emoticons", 0x1F600, 0x1F64F),
            new UnicodeRange("Regional Indicator Symbols", 0x1F1E6, 0x1F1FF),
            new UnicodeRange("Miscellaneous Symbols and Pictographs", 0x1F300, 0x1F5FF),
            new UnicodeRange("Transport and Map Symbols", 0x1F680, 0x1F6FF),
            new UnicodeRange("Miscellaneous Symbols", 0x2600, 0x26FF),
            new UnicodeRange("Dingbats", 0x2700, 0x27BF),
            new UnicodeRange("Musical Symbols", 0x1D100, 0x1D1FF),
            new UnicodeRange("Domino Tiles", 0x1F030, 0x1F09F),
            new UnicodeRange("Mahjong Tiles", 0x1F000, 0x1F02F),
            new UnicodeRange("Playing Cards", 0x1F0A0, 0x1F0FF)};
    /**
     * Code points in these ranges stay in the sequence but become invisible with zero width, so a
     * selector after an emoji neither draws nor advances the pen.
     */
    private final static UnicodeRange[] sVariantSelectors = {new UnicodeRange("Variation Selectors", 0xFE00, 0xFE0F), new UnicodeRange("Variation Selectors Supplement block", 0xE0100, 0xE01EF)};
    /**
     * Shared by every TextShaper and used as the lock in drawText and measureText; initializing it
     * here runs the fallback-font scan of StrategyFishyCharacters when this class loads.
     */
    private static BitmapGlyphStrategy sStrategy = new StrategyFishyCharacters();
    private final BitmapGlyph mBitmapGlyph;
    /**
     * One-element scratch arrays, used to resolve a single glyph again when the strategy swaps the
     * typeface.
     */
    private final char[] mSingleGlyph;
    private final int[] mSingleChar;

    TextShaper() {
        for (int i = 0; i < DEFAULT_SIZE; i++) {
            mShapedChars[i] = new ShapedChar();
        }

        mBitmapGlyph = new BitmapGlyph();
        mSingleGlyph = new char[1];
        mSingleChar = new int[1];
    }

    /**
     * Affects all instances. drawAsBitmap is consulted on every draw, but overrideTypeface runs
     * only in updateCache, so a new typeface override takes effect only once the cache key
     * changes.
     */
    public static void setBitmapGlyphStrategy(BitmapGlyphStrategy strategy) {
        sStrategy = strategy;
    }

    public void drawText(Canvas target, String text, float x, float y, Paint paint) {
        synchronized (sStrategy) {
            if (text == null || text.length() == 0) {
                return;
            }
            // The cache check compares references, not string contents. An equal but distinct
            // string is reshaped. A change of the paint's color, size, typeface or flags also
            // triggers a reshape.
            if (mCurrentText != text || x != mCurrentX || y != mCurrentY || !sameStyle(paint)) {
                mCurrentText = text;
                mCurrentX = x;
                mCurrentY = y;
                updateCache(text, x, y, paint);
            }

            // Each character is drawn on its own, either natively at its cached position or
            // through the bitmap buffer. The interrupt check lets a long string abort between
            // characters and leaves the interrupt flag set.
            for (int i = 0; i < mCharCount; i++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedRuntimeException();
                }
                // shader, matrix, filter, ... currently ignored
                final ShapedChar sc = mShapedChars[i];

                if (sStrategy.drawAsBitmap(sc)) {
                    mBitmapGlyph.draw(target, sc);
                } else {
                    sc.draw(target);
                }
            }
        }
    }

    public float measureText(String text, Paint paint) {
        synchronized (sStrategy) {
            if (text == null || text.length() == 0) {
                return 0;
            }
            // The cache is keyed on text identity and paint style. A measure with a new text resets the
            // stored position to (0,0), and a later drawText at (0,0) reuses these positions.
            if (mCurrentText != text || !sameStyle(paint)) {
                mCurrentText = text;
                mCurrentX = 0;
                mCurrentY = 0;
                updateCache(text, 0, 0, paint);
            }

            float w = 0;
            // Total width is the sum of the cached advances; invisible characters add zero.
            for (int i = 0; i < mCharCount; i++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedRuntimeException();
                }
                w += mShapedChars[i].mWidth;
            }
            return w;
        }
    }

    /**
     * Uses exact equality on color, float text size and flags, and reference equality on the
     * typeface, so an equal but distinct typeface object forces a reshape.
     */
    private boolean sameStyle(Paint paint) {
        return paint.getColor() == mCurrentColor && paint.getTextSize() == mCurrentTextSize
                && paint.getFlags() == mCurrentFlags && paint.getTypeface() == mCurrentTypeface;
    }

    /**
     * Resolves glyphs, typefaces, widths and positions for each code point of the given text.
     */
    private void updateCache(CharSequence text, float x, float y, Paint user) {
        // The style is captured first so that the next sameStyle check matches this paint.
        mCurrentColor = user.getColor();
        mCurrentTextSize = user.getTextSize();
        mCurrentFlags = user.getFlags();
        mCurrentTypeface = user.getTypeface();
        UTF32Sequence utf32Sequence = UTF32Sequence.fromSequence(text);
        mCharCount = utf32Sequence.length();
        // All three buffers are reallocated together and keep equal lengths, so testing
        // mShapedChars alone also covers mChars and mGlyphs.
        if (mShapedChars.length < mCharCount) {
            mChars = new int[mCharCount];
            mGlyphs = new char[mCharCount];
            mShapedChars = new ShapedChar[mCharCount];
            for (int i = 0; i < mCharCount; i++) {
                mShapedChars[i] = new ShapedChar();
            }
        }
        utf32Sequence.toCharArray(mChars);
        // Resolves glyphs for the whole text with the caller's font in one call; a glyph of 0
        // marks a code point that the font cannot draw.
        user.textToGlyphs(mChars, mGlyphs, mCharCount);

        for (int i = 0; i < mCharCount; i++) {
            final ShapedChar sc = mShapedChars[i];
            sc.mVisible = true;
            sc.mChar[0] = mChars[i];
            sc.mPaint.setFlags(user.getFlags());
            sc.mPaint.setColor(user.getColor());
            sc.mPaint.setTextSize(user.getTextSize());
            sc.mIsFallback = false;

            // The strategy may return a different typeface for this code point;
            // StrategyReplaceUnicodeRangeWithGivenFont does so for code points in the bitmap
            // regions.
            ITypeface typeface = sStrategy.overrideTypeface(user.getTypeface(), sc.mChar[0]);
            sc.mPaint.setTypeface(typeface);
            boolean variantSelector = false;
            for (UnicodeRange ur : sVariantSelectors) {
                if (ur.inRange(sc.mChar[0])) {
                    variantSelector = true;
                    break;
                }
            }
            if (variantSelector) {
                sc.mVisible = false;
            } else {
                // resolve fallbacks
                if (typeface != user.getTypeface()) {
                    mSingleChar[0] = sc.mChar[0];
                    sc.mPaint.textToGlyphs(mSingleChar, mSingleGlyph, 1);
                    mGlyphs[i] = mSingleGlyph[0];
                    if (mGlyphs[i] == 0) {
                        sc.mVisible = false;
                    }
                } else {
                    sc.mIsFallback = (mGlyphs[i] == 0);
                }

                if (sc.mIsFallback) {
                    // The fallback keeps the style of the current typeface; if no font matches,
                    // the typeface becomes null and the pointer below becomes 0.
                    sc.mPaint.setTypeface(getFallbackFont(typeface, mChars[i]));
                }
            }

            // Native typeface handle, which StrategyFishyCharacters compares to decide on bitmap
            // drawing; 0 when there is no typeface.
            sc.mTypefacePointer = sc.mPaint.getTypeface() == null ? 0 : getTypefacePointer((Typeface) sc.mPaint.getTypeface());
            sc.measure();
            // Positions advance by each width: starting at x = 10 with widths 8 and 6, the
            // characters sit at 10 and 18, and the next one at 24.
            sc.mPos[0] = x;
            sc.mPos[1] = y;

            x += sc.mWidth;
        }
    }

    /**
     * Uses the default font style when the paint has no typeface; when no font covers the code
     * point, it logs a warning and returns null.
     */
    private Typeface getFallbackFont(ITypeface typeface, int codePoint) {
        Typeface fallback;
        if (typeface != null) {
            fallback = Typeface.fallbackMatchStyleCharacter(typeface.getFontStyle(), codePoint);
        } else {
            fallback = Typeface.fallbackMatchStyleCharacter(FontStyle.DEFAULT, codePoint);
        }
        if (fallback == null) {
            LoggerFactory.getLogger(getClass()).warn("failed to get fallback font for {}", codePoint);
        }
        return fallback;
    }

    public static long getTypefacePointer(Typeface typeface) {
        return typeface.getSkTypeface();
    }

    /**
     * Draws every code point inside sBitmapRegions through the bitmap buffer, whatever font
     * renders it, and never changes the typeface.
     */
    public static final class StrategyEntireUnicodeRange implements BitmapGlyphStrategy {
        @Override public boolean drawAsBitmap(ShapedChar shapedChar) {
            for (UnicodeRange ur : sBitmapRegions) {
                if (ur.inRange(shapedChar.mChar[0])) {
                    return true;
                }
            }
            return false;
        }

        @Override public ITypeface overrideTypeface(ITypeface defaultTypeface, int codePoint) {
            return defaultTypeface;
        }
    }

    /**
     * Chooses bitmap drawing like StrategyEntireUnicodeRange, and also renders bitmap-region code
     * points with the font given to the constructor.
     */
    public static final class StrategyReplaceUnicodeRangeWithGivenFont implements BitmapGlyphStrategy {


        private final Typeface mFont;

        public StrategyReplaceUnicodeRangeWithGivenFont(Typeface font) {
            mFont = font;
        }

        @Override public boolean drawAsBitmap(ShapedChar shapedChar) {
            for (UnicodeRange ur : sBitmapRegions) {
                if (ur.inRange(shapedChar.mChar[0])) {
                    return true;
                }
            }
            return false;
        }

        @Override public ITypeface overrideTypeface(ITypeface defaultTypeface, int codePoint) {
            // use the given font for code points in the bitmap regions
            for (UnicodeRange ur : sBitmapRegions) {
                if (ur.inRange(codePoint)) {
                    return mFont;
                }
            }
            return defaultTypeface;
        }
    }


    /**
     * The BitmapGlyphStrategy.
     */
    public interface BitmapGlyphStrategy {
        /**
         * Returns true, if the given code is not rendered natively but with a bitmap surrogate
         */
        boolean drawAsBitmap(ShapedChar shapedChar);

        /**
         * Override the character rendering font.
         * Return a different typeface instead, if necessary. If you do nothing, simply return {@code defaultTypeface}
         */
        ITypeface overrideTypeface(ITypeface defaultTypeface, int codePoint);

    }

    /**
     * Draws a character as a bitmap when its resolved typeface is one of the fonts that the system
     * picks as fallback for the sample emoji, so the choice follows the font actually used rather
     * than the code point.
     */
    public static final class StrategyFishyCharacters implements BitmapGlyphStrategy {
        private final long[] sBitmapFonts;

        /**
         * Checks the fallback fonts of certain codepoints and caches their skia pointers; characters rendered
         * with one of these fonts are drawn as bitmaps.
         */
        public StrategyFishyCharacters() {
            // Probes a few sample code points and then the emoticons range, collecting the native
            // handle of each font returned; the TreeSet drops duplicates, so several samples from
            // one font give one entry.
            int[] sampleChars = {
                    0x1F600,
                    0x1F459,
                    0x1F31F,
                    0x1F49B
            };
            Set<Long> pointers = new TreeSet<>();
            for (int codePoint : sampleChars) {
                Typeface typeface = Typeface.fallbackMatchStyleCharacter(FontStyle.DEFAULT, codePoint);
                if (typeface != null) {
                    pointers.add(getTypefacePointer(typeface));
                }
            }
            // also scan the emoticons block
            for (int codePoint = 0x1F600; codePoint < 0x1F64F; codePoint++) {
                Typeface typeface = Typeface.fallbackMatchStyleCharacter(FontStyle.DEFAULT, codePoint);
                if (typeface != null) {
                    pointers.add(getTypefacePointer(typeface));
                }
            }

            LoggerFactory.getLogger(TextShaper.class).info("detected {} fallback fonts", pointers.size());
            // Copied into a primitive array so drawAsBitmap can scan it without boxing; an empty
            // array means this strategy never draws bitmaps.
            sBitmapFonts = new long[pointers.size()];
            int i = 0;
            for (long pointer : pointers) {
                sBitmapFonts[i] = pointer;
                i++;
            }
        }

        @Override public boolean drawAsBitmap(ShapedChar shapedChar) {


            for (long pointer : sBitmapFonts) {
                if (pointer == shapedChar.mTypefacePointer) {
                    return true;
                }
            }

            return false;
        }

        @Override public ITypeface overrideTypeface(ITypeface defaultTypeface, int codePoint) {
            return defaultTypeface;
        }
    }

    /**
     * Never draws bitmaps and never overrides the typeface, so all characters go to native text
     * drawing.
     */
    public static class StrategyDefault implements BitmapGlyphStrategy {

        @Override public boolean drawAsBitmap(ShapedChar shapedChar) {
            return false;
        }

        @Override public ITypeface overrideTypeface(ITypeface defaultTypeface, int codePoint) {
            return defaultTypeface;
        }
    }

    /**
     * Both bounds are inclusive; the name is descriptive only and plays no part in inRange.
     */
    public static final class UnicodeRange {
        final String name;
        final int min;
        final int max;

        public UnicodeRange(String name, int min, int max) {
            this.name = name;
            this.min = min;
            this.max = max;
        }

        public final boolean inRange(int codePoint) {
            return min <= codePoint && codePoint <= max;
        }
    }

    /**
     * Per-code-point record filled by updateCache; the one-element code point array and the
     * two-element position are passed straight to drawPosTextUTF32.
     */
    public static class ShapedChar {
        public final int[] mChar = new int[1];
        public final float[] mPos = new float[2];
        public final Paint mPaint = new Paint();
        public float mWidth;
        public boolean mIsFallback;
        public boolean mVisible;
        public long mTypefacePointer;

        /**
         * Invisible characters get width 0 so they do not advance the positions that follow.
         */
        void measure() {
            if (mVisible) {
                mWidth = mPaint.measureChar(mChar[0]);
            } else {
                mWidth = 0;
            }
        }

        void draw(Canvas target) {
            if (mVisible) {
                target.drawPosTextUTF32(mChar, mPos, 1, mPaint);
            }
        }
    }

    /**
     * Renders one character at an enlarged size into an offscreen bitmap, then draws that bitmap
     * onto the target scaled down with bitmap filtering enabled.
     */
    private static final class BitmapGlyph {
        final float mUpscale = 3;
        final float[] mZeroPos = new float[]{0, 0};
        final Paint mPaint;
        ImageBitmap mBitmap;
        Canvas mCanvas;
        float mDestBaseLineHeight;
        float mClampFactor;

        BitmapGlyph() {
            mPaint = new Paint();
            mPaint.setFilterBitmap(true);
        }

        /**
         * The render size is three times the text size, capped at 256. For size 20 that gives 60,
         * a clamp factor of 1 and a buffer 84 pixels high; for size 100 it gives 256 and a factor
         * of 256 / 300, about 0.853.
         */
        private void drawCharToBuffer(ShapedChar clippedChar) {
            if (clippedChar.mVisible) {
                mDestBaseLineHeight = clippedChar.mPaint.getTextSize() * mUpscale;
                float clampedSize = Math.min(mDestBaseLineHeight, 256);
                mClampFactor = clampedSize / mDestBaseLineHeight;

                int w = (int) (clippedChar.mWidth * mUpscale * mClampFactor);
                int h = (int) (clampedSize * 1.4f); // extra room below the baseline for descenders
                // The buffer only grows: the old canvas is destroyed before its bitmap, and a
                // smaller request reuses the larger buffer after it is cleared.
                if (mBitmap == null || mBitmap.getWidth() < w || mBitmap.getHeight() < h) {
                    if (mBitmap != null) {
                        mCanvas.destroy();
                        mBitmap.destroy();
                    }
                    mBitmap = ImageBitmap.createBitmap(w, h);
                    mCanvas = new Canvas(mBitmap);
                }
                // Cleared to transparent each time, because the buffer is shared across
                // characters.
                mBitmap.eraseColor(0);
                // Size and flags are restored afterwards so the ShapedChar's paint stays as
                // updateCache set it for later measuring and native drawing.
                float oldTextSize = clippedChar.mPaint.getTextSize();
                int oldFlags = clippedChar.mPaint.getFlags();
                clippedChar.mPaint.setTextSize(clampedSize);
                clippedChar.mPaint.setSubpixelText(true);
                clippedChar.mPaint.setAntiAlias(true);
                // Placing the baseline at y = clampedSize leaves the extra 0.4 of height beneath
                // it for descenders.
                mZeroPos[1] = clampedSize;
                mCanvas.drawPosTextUTF32(clippedChar.mChar, mZeroPos, 1, clippedChar.mPaint);
                clippedChar.mPaint.setTextSize(oldTextSize);
                clippedChar.mPaint.setFlags(oldFlags);
            }
        }

        void draw(Canvas target, ShapedChar clippedChar) {
            if (clippedChar.mVisible) {
                drawCharToBuffer(clippedChar);
                target.save();
                // f equals clampedSize divided by the text size, for example 2.56 at size 100.
                // Scaling by 1/f and drawing at the position times f, shifted up by clampedSize,
                // puts the buffer's baseline on the character's baseline at its cached x.
                float f = mUpscale * mClampFactor;
                target.scale(1 / f, 1 / f);
                target.drawBitmap(mBitmap, clippedChar.mPos[0] * f, clippedChar.mPos[1] * f - mDestBaseLineHeight * mClampFactor, mPaint);
                target.restore();
            }
        }
    }


}
