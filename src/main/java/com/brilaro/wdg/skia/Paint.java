/*
 * Wraps a native paint object, held as a long handle from nativeCreate, and exposes its drawing
 * and text state through IPaint. Most accessors call checkState first, which throws
 * IllegalStateException once destroy has run, and then pass the handle to a static native method.
 * The typeface, shader and color filter last set are also kept in fields, so those Java objects
 * stay reachable while this paint references them. destroy releases the handle at most once and is
 * also reached from finalize, so a paint that was never destroyed is freed when it is collected.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.IColorFilter;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

public class Paint implements IPaint {
    static {
        // Runs once when the class is initialized, before any native method of this class can be
        // invoked.
        Native.ensure();
    }

    /**
     * Set by destroy and never cleared; checkState reads it to reject any use of a released
     * handle.
     */
    private boolean mDestroyed;
    /**
     * Native paint handle passed as the first argument to every native call.
     */
    private long mSkPaint;
    /**
     * The native paint only receives the typeface handle, so getTypeface answers from this field
     * instead of asking native code.
     */
    private Typeface mTypeface;
    private TextEncoding mTextEncoding = TextEncoding.UTF32;

    private int[] mCharCache;

    /**
     * Created on the first measureText call and reused after that.
     */
    private TextShaper mTextShaper;

    /**
     * Keeps the attached shader reachable while it is set; destroy clears it.
     */
    private IShader mShader = null;

    private IColorFilter mColorFilter = null;

    /**
     * Synchronized and guarded by mDestroyed, so repeated or concurrent calls, including the one
     * from finalize, release the native paint only once.
     */
    @Override
    public synchronized void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        if (SkiaGraphics.getInstance().logDestroy()) {

            Log.d(getClass(), String.format("Destroying %d", mSkPaint));
        }
        nativeDestroy(mSkPaint);
        // Dropping these references lets the shader and color filter be collected once nothing
        // else holds them.
        mShader = null;
        mColorFilter = null;
    }

    public enum TextEncoding {
        UTF8,
        UTF16,
        UTF32,
        GlyphID
    }


    public Paint() {
        mSkPaint = nativeCreate();
    }

    /**
     * Package-private handle accessor; after destroy it throws instead of returning a released
     * handle.
     */
    long getSkPaint() {
        checkState();
        return mSkPaint;
    }

    private void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    public int getFlags() {
        checkState();
        return nativeGetFlags(mSkPaint);
    }

    public void setFlags(int flags) {
        checkState();
        nativeSetFlags(mSkPaint, flags);
    }

    @Override
    public  boolean isDestroyed() {return mDestroyed;}

    /**
     * Releases the native paint if its owner never called destroy; super.finalize still runs if
     * destroy throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }

    }

    public void setFilterLevel(FilterLevel level) {
        checkState();
        nativeSetFilterLevel(mSkPaint, level.getId());
    }

    /**
     * true selects FilterLevel.LOW and false selects FilterLevel.NONE.
     */
    @Override
    public void setFilterBitmap(boolean enabled) {
        setFilterLevel(enabled ? FilterLevel.LOW : FilterLevel.NONE);
    }

    @Override
    public void setAntiAlias(boolean enabled) {
        checkState();
        nativeSetAntiAlias(mSkPaint, enabled);
    }

    /* ------------- Font Metrics ------------- */

    public Typeface setTypeface(Typeface typeface) {
        // A null typeface sends handle 0 to the native paint and clears mTypeface; the argument is
        // returned unchanged.
        checkState();
        nativeSetTypeface(mSkPaint, typeface == null ? 0 : typeface.getSkTypeface());
        mTypeface = typeface;
        return typeface;
    }

    @Override
    public ITypeface getTypeface() {
        return mTypeface;
    }

    /**
     * Handles three cases: null clears the typeface, a Typeface is applied directly, and anything
     * else must be a FontFamily.WrappedTypeface or the cast throws ClassCastException. For a
     * wrapper, the return value is the unwrapped Typeface rather than the argument.
     */
    @Override
    public ITypeface setTypeface(ITypeface typeface) {
        if (typeface == null) {
            setTypeface((Typeface) null);
            return typeface;
        }

        if (typeface instanceof Typeface) {
            return setTypeface((Typeface) typeface);
        }

        return setTypeface(((FontFamily.WrappedTypeface) typeface).getTypeface());
    }

    @Override
    public void setTextSize(float textSize) {
        checkState();
        nativeSetTextSize(mSkPaint, textSize);
    }

    @Override
    public void setColor(int color) {
        checkState();
        nativeSetColor(mSkPaint, color);
    }

    /* ------------- MEASURING TEXT ------------- */

    @Override
    public float measureText(String text) {
        // The shaper is built lazily and is handed this paint for every measurement.
        checkState();
        if (mTextShaper == null) {
            mTextShaper = new TextShaper();
        }
        return mTextShaper.measureText(text, this);
    }

    public float measureChar(int utf32) {
        checkState();
        return nativeMeasureTextUTF32Char(mSkPaint, utf32);
    }


    @Override
    public float getTextSize() {
        checkState();
        return nativeGetTextSize(mSkPaint);
    }


    /* ------------- Character Metrics ------------- */

    @Override
    public void setSubpixelText(boolean subpixelText) {
        checkState();
        nativeSetSubpixelText(mSkPaint, subpixelText);
    }

    @Override
    public void setUnderlineText(boolean underlineText) {
        checkState();
        nativeSetUnderlineText(mSkPaint, underlineText);
    }

    /* ------------- Font Metrics ------------- */

    @Override
    public float descent() {
        checkState();
        return nativeGetDescent(mSkPaint);
    }

    /* ------------- Style ------------- */

    @Override
    public void setStyle(Style style) {
        checkState();
        nativeSetStyle(mSkPaint, style.getValue());
    }

    @Override
    public void setStrokeWidth(float width) {
        checkState();
        nativeSetStrokeWidth(mSkPaint, width);
    }

    @Override
    public void setAlpha(int alpha) {
        checkState();
        nativeSetAlpha(mSkPaint, alpha);
    }

    @Override
    public int getAlpha() {
        checkState();

        return nativeGetAlpha(mSkPaint);
    }



    @Override
    public float getStrokeMiter() {
        checkState();
        return nativeGetStrokeMiter(mSkPaint);
    }

    @Override
    public void setStrokeMiter(float miter) {
        checkState();
        nativeSetStrokeMiter(mSkPaint, miter);
    }

    @Override
    public void setStrokeJoin(Join join) {
        checkState();
        nativeSetStrokeJoin(mSkPaint, join.getValue());
    }

    /**
     * Join.getByValue turns the native integer back into the enum that setStrokeJoin sent as
     * join.getValue.
     */
    @Override
    public Join getStrokeJoin() {
        checkState();
        return Join.getByValue(nativeGetStrokeJoin(mSkPaint));
    }

    @Override
    public int getColor() {
        return nativeGetColor(mSkPaint);
    }



    /**
     * The argument must be a Shader or null; any other IShader makes the cast throw
     * ClassCastException.
     */
    @Override
    public void setShader(IShader shader) {
        setShader((Shader)shader);
    }

    /**
     * Passing null sends 0 and detaches the native shader. getSkShader throws if the shader has
     * already been destroyed.
     */
    public void setShader(Shader shader) {
        checkState();
        mShader = shader;
        nativeSetShader(mSkPaint, shader != null ? shader.getSkShader() : 0);
    }

    @Override
    public IXfermode setXfermode(IXfermode mode) {
        return setXfermode((Xfermode)mode);
    }

    public IXfermode setXfermode(Xfermode xfermode){
        checkState();
        nativeSetXfermode(mSkPaint, xfermode == null ? 0 :  xfermode.getSkXfermode());
        return xfermode;
    }

    /**
     * out must be at least as long as the UTF-32 sequence built from str. The full converted array
     * goes to native code, and the native count is returned.
     */
    public int textToGlyphs(String str, char[] out) {
        checkState();
        UTF32Sequence utf32Sequence = UTF32Sequence.fromString(str);

        if (out.length < utf32Sequence.length()) {
            throw new IllegalArgumentException("the glyphs array must be at least " + utf32Sequence.length());
        }

        int[] u = utf32Sequence.toCharArray();
        return nativeUTF32ToGlyphs(mSkPaint, u, out, u.length);
    }

    /**
     * Variant for code points that are already converted. out must hold at least u.length entries
     * even when len is smaller, and len is passed on as the count.
     */
    int textToGlyphs(int[] u, char[] out, int len) {
        checkState();

        if (out.length < u.length) {
            throw new IllegalArgumentException("the glyphs array must be at least " + u.length);
        }
        return nativeUTF32ToGlyphs(mSkPaint, u, out, len);
    }

    /**
     * A non-null filter must be a ColorFilter, whose getPointer value is sent to native code; null
     * sends 0.
     */
    @Override
    public IColorFilter setColorFilter(IColorFilter colorFilter) {
        checkState();
        mColorFilter = colorFilter;
        nativeSetColorFilter(mSkPaint, colorFilter == null ? 0 : ((ColorFilter) colorFilter).getPointer());
        return colorFilter;
    }


    @Override
    public SkiaGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }


    /**
     * Every native method takes the paint handle first. The setters that accept a typeface,
     * shader, xfermode or color filter take 0 to mean none.
     */
    private static native void nativeSetColorFilter(long paint, long colorFilter);


    /* ------------- Basics ------------- */
    private static native long nativeCreate();

    private static native void nativeDestroy(long paint);

    private static native void nativeSetFilterLevel(long paint, int filterLevel);

    private static native void nativeSetAntiAlias(long paint, boolean aa);

    /* ------------- Font Metrics ------------- */
    private static native void nativeSetTypeface(long paint, long typeface);

    /* ------------- Text size ------------- */
    private static native void nativeSetTextSize(long paint, float textSize);

    /* ------------- MEASURING TEXT ------------- */
    private static native float nativeMeasureTextUTF32(long paint, int[] u, int count);

    private static native float nativeMeasureTextUTF32Char(long paint, int u);

    private static native float nativeMeasureText(long paint, String text);

    private static native int nativeTextToGlyphs(long paint, String text, char[] out);

    private static native int nativeUTF32ToGlyphs(long paint, int[] u, char[] out, int count);

    /* ------------- Text size ------------- */
    private static native float nativeGetTextSize(long paint);

    /* ------------- Character Metrics ------------- */
    private static native void nativeSetSubpixelText(long paint, boolean flag);

    private static native void nativeSetUnderlineText(long paint, boolean flag);

    /* ------------- Font Metrics ------------- */
    private static native float nativeGetDescent(long paint);

    private static native void nativeSetColor(long paint, int color);

    private static native void nativeSetStyle(long paint, int style);

    private static native void nativeSetStrokeWidth(long paint, float width);

    private static native void nativeSetAlpha(long paint, int alpha);

    private static native int nativeGetAlpha(long paint);

    private static native float nativeGetStrokeMiter(long paint);

    private static native void nativeSetStrokeMiter(long paint, float miter);

    private static native void nativeSetStrokeJoin(long paint, int join);

    private static native int nativeGetStrokeJoin(long paint);

    private static native int nativeGetColor(long paint);
    private static native int nativeSetShader(long paint, long shader);
    private static native int nativeSetXfermode(long paint, long xfermode);


    private static native void nativeSetFlags(long paint, long flags);
    private static native int nativeGetFlags(long paint);
}
