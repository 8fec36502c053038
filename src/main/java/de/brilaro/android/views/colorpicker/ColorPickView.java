package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The saturation/value square of a hue: saturation grows to the right, value to the top. Touches report
 * the position to the listener.
 */
public class ColorPickView extends View {
    public interface SatValListener {
        void update(float x, float y);
    }

    private final SatValListener mListener;
    private final Paint mPaint = new Paint();
    private final Paint mTargetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mHsv = {0f, 1f, 1f};
    private float mX;
    private float mY;

    public ColorPickView(Context context, SatValListener listener) {
        super(context);
        mListener = listener;
        mTargetPaint.setStyle(Paint.Style.STROKE);
        mTargetPaint.setStrokeWidth(UIProperties.dipToPix(2));
        mTargetPaint.setColor(Color.WHITE);
    }

    public void setHue(float hue) {
        mHsv[0] = hue;
        invalidate();
    }

    public void setCoordinates(float x, float y) {
        mX = x;
        mY = y;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float x = Math.max(0, Math.min(event.getX(), getMeasuredWidth()));
                float y = Math.max(0, Math.min(event.getY(), getMeasuredHeight()));
                setCoordinates(x, y);
                if (mListener != null) {
                    mListener.update(x, y);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        Shader value = new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader sat = new LinearGradient(0, 0, w, 0, Color.WHITE, Color.HSVToColor(mHsv), Shader.TileMode.CLAMP);
        mPaint.setShader(new ComposeShader(value, sat, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0, 0, w, h, mPaint);
        canvas.drawCircle(mX, mY, UIProperties.dipToPix(6), mTargetPaint);
    }
}
