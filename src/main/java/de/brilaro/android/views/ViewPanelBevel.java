/*
 * A FrameLayout framed by a rounded outline drawn one border width inside its edges, with padding
 * of twice that width so children sit inside the frame. Given a caption, it writes the text over
 * the top edge and draws the outline three times, under clip rectangles that leave a gap around
 * the text. Paints and text measurements are rebuilt lazily in onDraw after any setter has changed
 * them. An optional maximum width caps the measured width.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;

public class ViewPanelBevel extends FrameLayout {
    private String mCaption;
    private Paint mBevelPaint;
    private Paint mTextPaint;
    private int mFHeight;
    private int mTextWidth;
    private int mBevelColor;
    private int mCaptionColor;
    private int mCaptionSize;
    /**
     * Starts true so that the first draw builds the paints.
     */
    private boolean mNeedsRebuild = true;
    /**
     * Integer.MAX_VALUE means no cap on the width.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private RectF mRect = new RectF();
    /**
     * Inset of the outline from the view edges, and also the corner radius of the outline.
     */
    private int mBevelBorderPX = UIProperties.dipToPix(12);

	/**
	 * Space left between the caption and the outline on each side.
	 */
	private int mTextClip = UIProperties.dipToPix(2);
	
    public ViewPanelBevel(Context context) {
        super(context);
        setPadding(mBevelBorderPX * 2, mBevelBorderPX * 2, mBevelBorderPX * 2, mBevelBorderPX * 2);
        setWillNotDraw(false);
    }

    public int getBorderWidth(){
    	return mBevelBorderPX;
    }
    
    /**
     * Paints are rebuilt lazily during draw, on the first draw and after a setter has changed something.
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
        if (mCaption != null) {
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(mCaption, 0, mCaption.length(), bounds);
            // Text height from the bounds. Example: top -14 and bottom 4 give h = 18, and with a
            // 12 px border the baseline is 12 + 9 = 21, which puts the text's middle on the
            // outline's top edge.
            int h = Math.abs(bounds.top) + Math.abs(bounds.bottom);
            mFHeight = mBevelBorderPX + h / 2;
            mTextWidth = (int) mTextPaint.measureText(mCaption);
        }

        mNeedsRebuild = false;
    }

    public void setBevelColor(int color) {
        mBevelColor = color;
        mNeedsRebuild = true;
        invalidate();
    }

    public void setCaptionSize(int captionSize) {
        mCaptionSize = captionSize;
        mNeedsRebuild = true;
        invalidate();
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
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
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = getMeasuredWidth();
        // Measures a second time with an exact width when the first pass exceeds the cap; the
        // height spec is kept as it was.
        if (measuredWidth > mMaxWidth){
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(mMaxWidth,View.MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Set in the view's own coordinates, so it uses the size and not the left and top
        // position.
        mRect.set(mBevelBorderPX, mBevelBorderPX, right - left - mBevelBorderPX, bottom - top - mBevelBorderPX);
    }

    public void setMaxWidth(int maxWidth){
        // Takes effect at the next measure pass.
        mMaxWidth = maxWidth;
    }


    @SuppressWarnings("deprecation")
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rebuild();

        if (mCaption == null) {
            canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
        } else {

            // The caption starts two border widths in from the left, one border width past the
            // outline.
            int endBorder = mBevelBorderPX+mBevelBorderPX;
            canvas.drawText(mCaption, endBorder, mFHeight, mTextPaint);

            // bevel left to text
            canvas.save();
            // Left part: everything up to the clip gap in front of the caption.
            canvas.clipRect(0, 0,
                    endBorder - mTextClip, getHeight());
            canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
            canvas.restore();

            // bevel right to text
            canvas.save();
            // Right part: everything from the clip gap after the caption to the right edge.
            canvas.clipRect(endBorder + mTextWidth + mTextClip+mTextClip, 0,
                    getWidth(), getHeight());
            canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
            canvas.restore();
            
            // bevel bottom
            canvas.save();
            // Bottom strip under the caption, so the bottom edge is drawn there as well; only the
            // top edge stays open around the text.
            canvas.clipRect(endBorder-mTextClip, getHeight()-endBorder, endBorder+mTextClip+mTextWidth+mTextClip,
            		getHeight());
            canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
            canvas.restore();
        }
    }


}
