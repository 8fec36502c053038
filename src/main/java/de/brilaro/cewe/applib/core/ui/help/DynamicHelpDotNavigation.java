/*
 * Draws a centered row of page dots in which the active dot has a darker fill. Dot spacing comes
 * from the measured width, capped at a maximum, and is worked out again whenever the count or the
 * view size changes. onDraw then steps across the row by that spacing. The view's height is always
 * one dot diameter.
 */
package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

public class DynamicHelpDotNavigation extends View {

    private Paint mPaintPageDot;
    private Paint mPaintPageDotActive;
    private Paint mPaintBorder;

    private float mDotDistance;
    private int mDotRadius;
    private int mDotCount;
    private float mWidth;

    private int mDotActive;

    private final int mMaxDotDistance;

    public DynamicHelpDotNavigation(Context context) {
        super(context);
        // Clears the will-not-draw flag, so that onDraw runs for this plain View.
        setWillNotDraw(false);
        mPaintPageDot = new Paint();
        mPaintPageDot.setColor(0xFFC0C0C0);
        mPaintPageDot.setAntiAlias(true);

        mPaintPageDotActive = new Paint();
        mPaintPageDotActive.setColor(0xFF000000);
        mPaintPageDotActive.setAntiAlias(true);

        mPaintBorder = new Paint();
        mPaintBorder.setColor(0xFFFFFFFF);
        mPaintBorder.setAntiAlias(true);

        mDotRadius = UIProperties.dipToPix(4);
        mMaxDotDistance = UIProperties.dipToPix(15);

        mDotCount = 0;
    }


    /**
     * Sets the number of dots to draw in the drawing area.
     *
     * @param dotCount numnber of dots to draw
     */
    public void setDotCount(int dotCount) {
        mDotCount = dotCount;
        // Example: a measured width of 100 px, a radius of 8 and 4 dots give (100-16)/4 = 21
        // unless the cap is lower. mWidth is then 21*4+16 = 100.
        mDotDistance = Math.min(mMaxDotDistance, (getMeasuredWidth() - mDotRadius * 2) / (float)mDotCount);
        mWidth = mDotDistance * mDotCount + mDotRadius * 2;
    }

    /**
     * Sets the currently selected (visible) dot of the row.
     *
     * @param dotActive number of the currently active dot (starting w/ 0)
     */
    public void setActiveDot(int dotActive) {
        mDotActive = dotActive;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float centeredX = (getMeasuredWidth() / 2) - mWidth / 2;
        // The first center sits one radius plus half a spacing in from the row's left edge. In the
        // example this puts centers at 18.5, 39.5, 60.5 and 81.5.
        float cx = centeredX + mDotRadius + mDotDistance / 2;

        float cy = mDotRadius;

        for (int l = 0; l < mDotCount; l++) {
            canvas.drawCircle(cx, cy, mDotRadius, mPaintBorder);
            // The white circle drawn first stays visible as a 1dp ring around the smaller filled
            // dot.
            canvas.drawCircle(cx, cy, mDotRadius - UIProperties.dipToPix(1), (l == mDotActive) ? mPaintPageDotActive : mPaintPageDot);
            cx += mDotDistance;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full width the parent offers and a height of exactly one dot diameter.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mDotRadius*2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // recalculate dot distances
        super.onSizeChanged(w, h, oldw, oldh);
        // The spacing depends on the measured width, so it is worked out again here.
        setDotCount(mDotCount);
    }

    public int getSolidHeight() {
        return mDotRadius * 2;
    }
}
