package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A vertical slider for the opacity of a colour: opaque at the top, transparent at the bottom.
 */
public class OpacityPicker extends View {
    public interface OpacityChangedListener {
        void onOpacityChange(int alpha);
    }

    private final Paint mPaint = new Paint();
    private final Paint mMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBaseColor = Color.BLACK;
    private int mAlpha = 255;
    private OpacityChangedListener mListener;

    public OpacityPicker(Context context) {
        super(context);
        mMarker.setColor(Color.DKGRAY);
        mMarker.setStrokeWidth(UIProperties.dipToPix(2));
    }

    public void setBaseColor(int color) {
        mBaseColor = color;
        invalidate();
    }

    public int getCurrentAlpha() {
        return mAlpha;
    }

    public void setCurrentAlpha(int alpha) {
        mAlpha = Math.max(0, Math.min(255, alpha));
        invalidate();
    }

    public void setOpacityChangedListener(OpacityChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = UIProperties.dipToPix(24);
        setMeasuredDimension(w, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? w * 8 : MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int h = getMeasuredHeight();
        if (h <= 0) {
            return false;
        }
        float y = Math.max(0, Math.min(event.getY(), h));
        setCurrentAlpha(Math.round(255f * (1f - y / h)));
        if (mListener != null) {
            mListener.onOpacityChange(mAlpha);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int opaque = mBaseColor | 0xff000000;
        mPaint.setShader(new LinearGradient(0, 0, 0, h, opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, mPaint);
        float y = h * (1f - mAlpha / 255f);
        canvas.drawLine(0, y, w, y, mMarker);
    }
}
