/*
 * Draws a stroked rounded-rectangle frame around the children of this FrameLayout, inset by a
 * border of 12 dip, with padding of twice that border so the children sit inside the frame. Each
 * setter stores a colour, caption size or caption and marks the paints stale; onDraw calls
 * rebuild, which recreates the paints and, when a caption is set, measures its height and width.
 * onLayout computes the frame rectangle from the view's size. With a caption, the frame is drawn
 * three times under clip rectangles that leave a gap where the text is painted, so the line
 * appears broken by the caption.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A group view that surrounds a single child with a bevel decoration, optionally with a headline, similar to the
 * legend-group html element.
 * <p/>
 * If no caption is set, a simple rounded-rect will be used
 * Otherwise a classical legend-group style.
 */
public class ViewPanelBevel extends FrameLayout {
    private Paint mBevelPaint;
    private Paint mTextPaint;
    private int mBevelColor;
    private int mCaptionColor;
    private int mCaptionSize;
    private String mCaption;
    private int mBevelBorderPX;
    /**
     * Baseline y of the caption: the border plus half the caption's bounds height.
     */
    private int mFHeight;
    /**
     * Set by every setter and cleared by rebuild, so paints and text metrics are recomputed only
     * on the first draw after a change.
     */
    private boolean mNeedsRebuild;
    private int mTextWidth;
    /**
     * Gap kept between the caption and the frame line on each side, 2 dip.
     */
    private int mTextClip;
    /**
     * Integer.MAX_VALUE means onMeasure never measures a second time until setMaxWidth lowers it.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private RectF mRect = new RectF();


    /**
     * Create a new instance with MaxValue width
     */
    public ViewPanelBevel(Context context) {
        super(context);
        // The border serves as the frame's inset and also as its corner radius; the padding
        // doubles it so children start inside the stroke.
        mBevelBorderPX = UIProperties.dipToPix(12);
        mTextClip = UIProperties.dipToPix(2);
        int padding = mBevelBorderPX * 2;
        setPadding(padding, padding, padding, padding);
        // FrameLayout skips onDraw by default; clearing this flag makes onDraw run so the frame is
        // painted.
        setWillNotDraw(false);
        // Each of these setters sets mNeedsRebuild, so the first onDraw creates the paints before
        // any drawing.
        setCaptionSize(UIProperties.dipToPix(10));
        setCaptionColor(Color.BLACK);
        setBevelColor(0xff79BFE9);
    }


    public int getBorderWidth() {
        return mBevelBorderPX;
    }

    /**
     * Recreates both paints from the current fields; returns at once when nothing has changed
     * since the last build.
     */
    private void rebuild() {
        if (!mNeedsRebuild) {
            return;
        }

        mBevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBevelPaint.setColor(mBevelColor);
        mBevelPaint.setStrokeWidth(UIProperties.dipToPix(1));
        mBevelPaint.setStyle(Paint.Style.STROKE);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mCaptionColor);
        mTextPaint.setTextSize(mCaptionSize);

        // With no caption, only the paints are rebuilt; onDraw then draws the plain rectangle and
        // does not read the text metrics.
        if (mCaption != null) {
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(mCaption, 0, mCaption.length(), bounds);

            // Text extent above plus below the baseline; e.g. a top of -8 and a bottom of 2 give
            // 10, so the baseline sits at border + 5.
            int fHeight = Math.abs(bounds.top) + Math.abs(bounds.bottom);
            mFHeight = mBevelBorderPX + fHeight / 2;
            // Advance width of the caption, used to size the gap cut out of the top edge.
            mTextWidth = (int) (mTextPaint.measureText(mCaption));

        }
        mNeedsRebuild = false;
    }

    public void setBevelColor(int bevelColor) {
        mBevelColor = bevelColor;
        mNeedsRebuild = true;
        invalidate();
    }

    public void setCaptionSize(int captionSize) {
        mCaptionSize = captionSize;
        mNeedsRebuild = true;
        invalidate();
    }

    public void setCaptionColor(int color) {
        mCaptionColor = color;
        mNeedsRebuild = true;
        invalidate();
    }

    public void setCaption(String caption) {
        mCaption = caption;
        mNeedsRebuild = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures normally first; only when the result is wider than mMaxWidth does it measure
        // again at exactly mMaxWidth, with the height spec unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int defaultWidth = getMeasuredWidth();
        if (defaultWidth > mMaxWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.FrameLayout#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Frame in local coordinates, inset by the border on every side; e.g. a 300x200 px view
        // with a 12 px border gives (12,12)-(288,188).
        mRect.set(mBevelBorderPX, mBevelBorderPX, right - left - mBevelBorderPX, bottom - top - mBevelBorderPX);


    }

    /**
     * Set the max width of this view.
     */
    public void setMaxWidth(int maxWidth) {
        // Applies from the next measure pass onward.
        mMaxWidth = maxWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rebuild();
        if (mCaption == null) {
            // The border width is used as the corner radius on both axes.
            canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);

        } else {

            // Caption starts at twice the border on x, with its baseline at mFHeight.
            canvas.drawText(mCaption, mBevelBorderPX + mBevelBorderPX, mFHeight, mTextPaint);
            int contentDrawWidth = mBevelBorderPX + mBevelBorderPX;
            // draw the left from the text

            canvas.save();
            // Left pass: clips to everything left of the caption start minus the gap, so the left
            // side and the left ends of the top and bottom edges are drawn.
            canvas.clipRect(0, 0, contentDrawWidth - mTextClip, getHeight());
            canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
            canvas.restore();

            // draw the right from the text
            canvas.save();
            // Example with a 24 px border, 100 px text and a 4 px clip: contentDrawWidth is 48,
            // the left clip ends at 44, and the right clip starts at 48 + 100 + 8 = 156.
            int clipRight = contentDrawWidth + mTextWidth + mTextClip + mTextClip;

            canvas.clipRect(clipRight, 0, getWidth(), getHeight());
            canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
            canvas.restore();

            // draw bottom from the text
            canvas.save();
            // Bottom pass fills the strip that both side clips left out: with the numbers above it
            // spans x 44 to 156 and y from height - 48 to the bottom, restoring the bottom edge
            // under the caption gap.
            int clipLeft = contentDrawWidth - mTextClip;
            int clipTop = getHeight() - contentDrawWidth;
            int clipWidth = contentDrawWidth + mTextClip;

            canvas.clipRect(clipLeft, clipTop, clipWidth + mTextWidth + mTextClip, getHeight());
            canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
            canvas.restore();
        }

    }
}
