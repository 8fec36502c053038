package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A small triangle beside the hue bar that marks the chosen hue; it points left or right.
 */
public class CursorView extends View {
    public enum Orientation {LEFT, RIGHT}

    private final Orientation mOrientation;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private int mPosY;

    public CursorView(Context context, Orientation orientation) {
        super(context);
        mOrientation = orientation;
        mPaint.setColor(Color.DKGRAY);
    }

    /**
     * Moves the tip of the triangle to the given offset (the y is where the cursor's top goes).
     */
    public void setPosition(int x, int y) {
        mPosY = y;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = UIProperties.dipToPix(12);
        setMeasuredDimension(size, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? size : MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        mPath.reset();
        if (mOrientation == Orientation.RIGHT) {
            mPath.moveTo(0, mPosY);
            mPath.lineTo(w, mPosY + w / 2f);
            mPath.lineTo(0, mPosY + w);
        } else {
            mPath.moveTo(w, mPosY);
            mPath.lineTo(0, mPosY + w / 2f);
            mPath.lineTo(w, mPosY + w);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
