/*
 * Draws a before/after split marker over an image area and lets the user drag it. show supplies
 * the area, scale, bounds and rotation, and it must run before the view is measured, drawn or
 * touched: onMeasure reads the bounds, and onDraw and onTouchEvent read the area. onDraw and
 * onTouchEvent build the same transform. It rotates by the residual editor rotation around the
 * view centre, then shifts the view so the scaled, possibly swapped image rectangle is centred.
 * Touches are mapped back through the inverse of that transform into a clamped 0..1 split
 * fraction. That fraction is reported to the listener and drawn as a stretched line with top and
 * bottom thumbs and two labels.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation;

public class ViewEffectsPreview extends View {

    private final Bitmap mBmpThumbLine;
    private final Bitmap mBmpThumbTop;
    private final Bitmap mBmpThumbBottom;
    /**
     * Larger side of the top thumb bitmap; onMeasure reserves this much on each side of the
     * bounds.
     */
    private final int mThumbSize;
    private Paint mPaintText;
    private ViewEffectsPreviewListener mListener;

    /**
     * Splitter position as a fraction of the scaled image width; setSplitPercentage keeps it in
     * 0..1 and show resets it to 0.5.
     */
    private float mSplitPosPercentage;
    private float mViewScale = 1.0f;
    private AreaImage mArea;
    private RectF mBounds;
    /**
     * Reused on each touch so no matrix or point array is allocated per event.
     */
    private Matrix mTmpMOnTouch = new Matrix();
    private float[] mTmpPoint = new float[2];
    private boolean mDrawText = true;

    private int mRotation = 0;
    private String mAfter;
    private String mBefore;
    private float mAfterWidth;
    private float mBeforeWidth;
    /**
     * Width of the wider label, reserved on every side in onMeasure so either label fits beside a
     * splitter at the image edge.
     */
    private float mTextOffset;
    private int mTextMarginTop;
    private int mTextMarginSplitter;

    public ViewEffectsPreview(final Context context) {
        super(context);
        final Resources res = context.getResources();

        mBmpThumbLine = BitmapFactory.decodeResource(res, R.drawable.uis_editor_effectbar_thumbline);
        mBmpThumbTop = BitmapFactory.decodeResource(res, R.drawable.uis_editor_effectbar_thumbline_top);
        mBmpThumbBottom = BitmapFactory.decodeResource(res, R.drawable.uis_editor_effectbar_thumbline_bottom);
        mThumbSize = Math.max(mBmpThumbTop.getWidth(), mBmpThumbTop.getHeight());

        // Text
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(UIProperties.dipToSubPix(15));
        mPaintText.setShadowLayer(1.0f, 2, 2, Color.BLACK);
        mAfter = context.getResources().getString(R.string.pb_effect_str_after);
        mBefore = context.getResources().getString(R.string.pb_effect_str_before);
        mAfterWidth = mPaintText.measureText(mAfter);
        mBeforeWidth = mPaintText.measureText(mBefore);
        mTextOffset = Math.max(mAfterWidth, mBeforeWidth);
        mTextMarginTop = UIProperties.dipToPix(6);
        mTextMarginSplitter = UIProperties.dipToPix(6);

        // Needed so onDraw is called at all; the view stays hidden until show.
        this.setWillNotDraw(false);
        this.setVisibility(View.GONE);
    }

    /*
	 * Operations
	 */

    public void setSplitPosToCenter() {
        // Unlike a drag, this does not notify the listener.
        mSplitPosPercentage = 0.5f;
        invalidate();
    }

    public interface ViewEffectsPreviewListener {
        void onChangedSplitPos(float percentage);
    }

    /**
     * Receives the splitter position (0..1 of the preview width) while it is dragged.
     */
    public interface PreviewListener extends ViewEffectsPreviewListener {
        void onSplitterDrag(float pos);

        @Override
        default void onChangedSplitPos(float percentage) {
            // Lets a drag-only implementer receive every clamped split change without overriding
            // onChangedSplitPos.
            onSplitterDrag(percentage);
        }
    }

    public void setOrientation(final Orientation orientation) {
        // Added to the area rotation in onDraw and onTouchEvent only to decide whether width and
        // height swap.
        this.mRotation = Orientation.getRotation(orientation);
    }

    float getEffectiveViewRotation() {
        // The editor can rotate, however, that's not an effect and we cannot rotate the image. Thus the
        //effective rotation of the editor is different
        float rot = mArea.getArea().getRotation();
        // Java's remainder keeps the sign, so the loop lifts negatives into 0..360; for example,
        // -100 becomes 260.
        rot %= 360;
        while (rot < 0) {
            rot += 360;
        }
        // Subtracts the nearest multiple of 90 so only the part not covered by a quarter turn
        // remains, in -45..45: 100 gives 10, 260 gives -10 and 350 gives -10.
        if (rot > -45 && rot <= 45) {

        } else if (rot > 45 && rot <= 135) {
            rot -= 90;
        } else if (rot > 135 && rot <= 225) {
            rot -= 180;
        } else if (rot > 225 && rot <= 315) {
            rot -= 270;
        } else {
            rot -= 360;
        }
        return rot;
    }

    /*
     * Overridden methods
	 */

    @Override
    protected void onDraw(final Canvas canvas) {
        final float effectiveViewRotation = getEffectiveViewRotation();
        float w = mArea.getArea().getWidth();
        float h = mArea.getArea().getHeight();
        Orientation orientation = Orientation.getOrientation(mArea.getArea().getRotation() + mRotation);
        // Quarter-turn orientations lay the image on its side, so its on-screen width is the area
        // height.
        if (Orientation.isWidthHeightSwapped(orientation)) {
            final float oldW = w;
            w = h;
            h = oldW;
        }
        final int cx = this.getMeasuredWidth() / 2;
        final int cy = this.getMeasuredHeight() / 2;
        final float scale = mViewScale;
        w *= scale;
        h *= scale;

        // Canvas rotate before translate means drawn points are translated first and then rotated,
        // which matches the matrix that onTouchEvent inverts.
        canvas.rotate(effectiveViewRotation, cx, cy);
        canvas.translate(cx - w / 2.0f, cy - h / 2.0f);

        int cxline = mBmpThumbLine.getWidth() / 2;

        // For example, a 200 px wide image at 0.25 puts the splitter at x 50, truncated to whole
        // pixels.
        final int splitter = (int) (w * mSplitPosPercentage);
        // The line bitmap is stretched to the full image height; the thumbs sit just above the top
        // edge and just below the bottom edge.
        Rect r = new Rect(splitter - cxline, 0, splitter + cxline, (int) h);
        canvas.drawBitmap(mBmpThumbLine, null, r, null);
        canvas.drawBitmap(mBmpThumbTop, splitter - mBmpThumbTop.getWidth() / 2, -mBmpThumbTop.getHeight(), null);
        canvas.drawBitmap(mBmpThumbBottom, splitter - mBmpThumbBottom.getWidth() / 2, h, null);

        if (mDrawText) {
            // The after label sits left of the splitter and the before label to the right, with
            // baselines a margin above the image top.
            canvas.drawText(mAfter, splitter - mTextMarginSplitter - mAfterWidth, -mTextMarginTop, mPaintText);
            canvas.drawText(mBefore, splitter + mTextMarginSplitter, -mTextMarginTop, mPaintText);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float effectiveViewRotation = getEffectiveViewRotation();
        float w = mArea.getArea().getWidth();
        float h = mArea.getArea().getHeight();
        Orientation orientation = Orientation.getOrientation(mArea.getArea().getRotation() + mRotation);
        if (Orientation.isWidthHeightSwapped(orientation)) {
            final float oldW = w;
            w = h;
            h = oldW;
        }
        final int cx = this.getMeasuredWidth() / 2;
        final int cy = this.getMeasuredHeight() / 2;
        final float scale = mViewScale;
        w *= scale;
        h *= scale;

		/*
         * Calculate the matrix to transform the "untransformed" view canvas into this one, where as we don't
		 * want to draw but to receive a coordinate of the back buffer mapped to the front buffer. But the
		 * screen coordinate is yet a translated one, thats why we need the matrix
		 */
        mTmpPoint[0] = event.getX();
        mTmpPoint[1] = event.getY();
        // setRotate then preTranslate yields rotate(translate(p)), the same mapping as the canvas
        // in onDraw; inverting it turns a view coordinate into one relative to the image's
        // top-left corner.
        mTmpMOnTouch.setRotate(effectiveViewRotation, cx, cy);
        mTmpMOnTouch.preTranslate(cx - w / 2.0f, cy - h / 2.0f);
        mTmpMOnTouch.invert(mTmpMOnTouch);

		/*
         * transform x,y to check if we are nearby x
		 */

        mTmpMOnTouch.mapPoints(mTmpPoint);
        // Every event, including the first down, moves the splitter; for example, local x 150 on a
        // 200 px wide image gives 0.75, and points outside the image clamp to 0 or 1.
        setSplitPercentage(mTmpPoint[0] / w);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Labels are switched on when the gesture ends or is cancelled.
                mDrawText = true;
                break;
        }

        invalidate();

        // Consuming the down event is what makes the view receive the following move and up
        // events.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Ignores the parent's specs; for example, 300x200 bounds, thumb 40 and text offset 60
        // give 500x400, leaving room for thumbs and labels outside the image.
        this.setMeasuredDimension((int) (mBounds.width() + mThumbSize * 2 + mTextOffset * 2.0f), (int) (mBounds
                .height() + mThumbSize * 2 + mTextOffset * 2.0f));
    }

    /*
     * Getters & setters
	 */

    public int getThumbSize() {
        return this.mThumbSize;
    }

    public float getTextOffset() {
        return this.mTextOffset;
    }

    public void show(final AreaImage area, float viewScale, final RectF bounds, final int rotation) {
        mArea = area;
        mViewScale = viewScale;
        this.setVisibility(View.VISIBLE);
        mBounds = bounds;
        // Each show starts with the splitter centred and replaces any rotation set by
        // setOrientation.
        mSplitPosPercentage = 0.5f;
        this.mRotation = rotation;
    }

    private void setSplitPercentage(float percentage) {
        // For example, 1.3 becomes 1.0 and -0.2 becomes 0.0; the listener only ever sees the
        // clamped value.
        mSplitPosPercentage = Math.max(0.0f, Math.min(1.0f, percentage));

        if (mListener != null) {
            mListener.onChangedSplitPos(mSplitPosPercentage);
        }
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        // INVISIBLE as well as GONE counts as not visible.
        return this.getVisibility() == View.VISIBLE;
    }

    public void setListener(final ViewEffectsPreviewListener listener) {
        mListener = listener;
    }
}
