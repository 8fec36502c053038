/*
 * Forwards paint settings to a wrapped android.graphics.Paint, converting common enums by constant
 * name and unwrapping shaders, color filters, transfer modes and typefaces to their android
 * delegates. The common typeface, color filter and transfer mode objects are kept in fields as
 * well, because the android paint holds only the delegates; getTypeface returns the stored
 * wrapper. toAndroid gives other drawing code an android paint for any IPaint.
 */
package de.brilaro.wdg.android;

import android.graphics.Paint;

import com.brilaro.wdg.IColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;

/**
 * {@link IPaint} over an android.graphics.Paint.
 */
public class AndroidPaint implements IPaint {
    private final Paint mPaint;
    private ITypeface mTypeface;
    private IXfermode mXfermode;
    private IColorFilter mColorFilter;
    private boolean mDestroyed;

    public AndroidPaint() {
        mPaint = new Paint();
    }

    /**
     * Wraps the given paint (no copy).
     */
    public AndroidPaint(Paint paint) {
        mPaint = paint;
    }

    public Paint getDelegate() {
        return mPaint;
    }

    static Paint toAndroid(IPaint paint) {
        if (paint == null) {
            return null;
        }
        if (paint instanceof AndroidPaint) {
            // The live delegate, so drawing uses every later change made through the wrapper.
            return ((AndroidPaint) paint).mPaint;
        }
        // A paint of another implementation is rebuilt with only its color and text size; no other
        // setting is carried over.
        Paint p = new Paint();
        p.setColor(paint.getColor());
        p.setTextSize(paint.getTextSize());
        return p;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void destroy() {
        // Only a marker; the android paint keeps working after destroy.
        mDestroyed = true;
    }

    @Override
    public ITypeface setTypeface(ITypeface typeface) {
        mTypeface = typeface;
        // Null resets android to its default typeface.
        mPaint.setTypeface(typeface == null ? null : AndroidTypeface.getDelegate(typeface));
        return typeface;
    }

    @Override
    public ITypeface getTypeface() {
        return mTypeface;
    }

    @Override
    public float getTextSize() {
        return mPaint.getTextSize();
    }

    @Override
    public void setTextSize(float pointSize) {
        mPaint.setTextSize(pointSize);
    }

    @Override
    public float descent() {
        return mPaint.descent();
    }

    @Override
    public void setShader(IShader shader) {
        // The shader must be an AndroidShader created here; any other IShader throws
        // ClassCastException.
        mPaint.setShader(shader == null ? null : ((AndroidGraphics.AndroidShader) shader).getDelegate());
    }

    @Override
    public float getStrokeMiter() {
        return mPaint.getStrokeMiter();
    }

    @Override
    public void setStrokeMiter(float miter) {
        mPaint.setStrokeMiter(miter);
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setAlpha(int opaqueness) {
        // Android takes alpha 0 to 255 and changes only the alpha byte of the color.
        mPaint.setAlpha(opaqueness);
    }

    @Override
    public int getColor() {
        return mPaint.getColor();
    }

    @Override
    public void setColor(int standardARGB) {
        mPaint.setColor(standardARGB);
    }

    @Override
    public Join getStrokeJoin() {
        // Converted by constant name, so both Join enums must share their names.
        return Join.valueOf(mPaint.getStrokeJoin().name());
    }

    @Override
    public void setStrokeJoin(Join join) {
        mPaint.setStrokeJoin(Paint.Join.valueOf(join.name()));
    }

    @Override
    public IColorFilter setColorFilter(IColorFilter filter) {
        mColorFilter = filter;
        // The filter must be an AndroidColorFilter created here; any other IColorFilter throws
        // ClassCastException.
        mPaint.setColorFilter(filter == null ? null : ((AndroidGraphics.AndroidColorFilter) filter).getDelegate());
        return filter;
    }

    @Override
    public void setSubpixelText(boolean alsoSet) {
        mPaint.setSubpixelText(alsoSet);
    }

    @Override
    public void setUnderlineText(boolean alsoSet) {
        mPaint.setUnderlineText(alsoSet);
    }

    @Override
    public void setStyle(Style fillAndStroke) {
        mPaint.setStyle(Paint.Style.valueOf(fillAndStroke.name()));
    }

    @Override
    public void setFilterBitmap(boolean phase) {
        mPaint.setFilterBitmap(phase);
    }

    public void setDither(boolean dither) {
        mPaint.setDither(dither);
    }

    @Override
    public void setAntiAlias(boolean phase) {
        mPaint.setAntiAlias(phase);
    }

    @Override
    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    @Override
    public float measureText(String text) {
        return mPaint.measureText(text);
    }

    @Override
    public IXfermode setXfermode(IXfermode mode) {
        mXfermode = mode;
        if (mode == null) {
            mPaint.setXfermode(null);
        } else {
            // The mode must be an AndroidXfermode; any other IXfermode throws ClassCastException.
            mPaint.setXfermode(((AndroidXfermode) mode).getDelegate());
        }
        return mode;
    }
}
