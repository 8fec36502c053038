/*
 * Draws a horizontal line under each rendered text line when showUnderline(true) has been called.
 * init reads the distance, color and width from styled attributes into a Paint. The setters change
 * that state and invalidate. onDraw walks the layout's lines, draws each line from the first to
 * the last character's x position, and then lets TextView draw the text on top.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.R;

/**
 * This class adds a feature to the AppCompatTextView to view lines under the lines of text in the TextView.
 * The "underline" color can be defined and the distance of the line to the
 * text and height of the line can be defined.
 */
public class LinedTextView extends AppCompatTextView
{
    /**
     * Pixels added below each line's baseline before the stroke width offset is applied.
     */
    private float mUnderlineDistance;
    private Paint mUnderlinePaint;
    private boolean mShowUnderline = false;
    /**
     * Reused for every getLineBounds call, so drawing allocates no Rect per line.
     */
    private Rect mLineBoundsRect;

    public LinedTextView(Context context)
    {
        this(context, null, 0);
    }

    public LinedTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LinedTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinedTextView);
        mUnderlineDistance = a.getDimension(R.styleable.LinedTextView_underlineDistance, 0);
        float density = context.getResources().getDisplayMetrics().density;

        // Defaults are opaque red and a stroke of 2 dp, converted to pixels through the display
        // density.
        int underlineColor = a.getColor(R.styleable.LinedTextView_underlineColor, 0xFFFF0000);
        float strokeWidth = a.getDimension(R.styleable.LinedTextView_underlineWidth, density * 2.0f);

        // All values are copied out before the TypedArray is recycled.
        a.recycle();

        mLineBoundsRect = new Rect();
        mUnderlinePaint = new Paint();

        mUnderlinePaint.setStyle(Paint.Style.STROKE);
        mUnderlinePaint.setColor(underlineColor);
        mUnderlinePaint.setStrokeWidth(strokeWidth);
    }

    @ColorInt
    public int getUnderLineColor()
    {
        return mUnderlinePaint.getColor();
    }

    public void setUnderLineColor(@ColorInt int color)
    {
        mUnderlinePaint.setColor(color);
        invalidate();
    }

    public void setUnderlineDistance(float distance)
    {
        mUnderlineDistance = distance;
        invalidate();
    }

    public float getUnderlineWidth()
    {
        return mUnderlinePaint.getStrokeWidth();
    }

    public void setUnderlineWidth(float strokeWidth)
    {
        mUnderlinePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void showUnderline(boolean show)
    {
        mShowUnderline = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mShowUnderline)
        {
            int lineCount = getLineCount();
            // Before a layout exists, getLineCount returns 0, so the loop never touches the null
            // layout.
            Layout layout = getLayout();

            for(int i=0; i < lineCount; i++)
            {
                // getLineBounds returns the line's baseline y. Example: baseline 40 with distance
                // 4 gives 44, and adding a 2 px stroke width draws the line at y 46.
                int baseline = (int)(getLineBounds(i, mLineBoundsRect) + mUnderlineDistance);
                int start = layout.getLineStart(i);
                int end = layout.getLineEnd(i);
                // The x positions of the line's first and last character are shifted by the left
                // padding, so the line only spans the text, not the full width.
                float startX = layout.getPrimaryHorizontal(start) + getPaddingLeft();
                float endX = layout.getPrimaryHorizontal(end) + getPaddingLeft();

                canvas.drawLine(startX, baseline + getUnderlineWidth(), endX, baseline + getUnderlineWidth(), mUnderlinePaint);
            }
        }
        // Called after the lines are drawn so the text paints over them.
        super.onDraw(canvas);
    }
}
