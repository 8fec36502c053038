/*
 * Draws a scaled preview of a template layout, with a placeholder bitmap for each image area and
 * each text area over a white rectangle or a scaled background bitmap, masked by a rounded cutout
 * drawable and then overlaid with a contour drawable. setSize must come before setBitmapBackground
 * and measuring, since both read mWidth and mHeight. setModel loads the model size and area lists
 * and must precede drawing and setPrjOrientation, which builds its rotation matrix from the model
 * size. As a drag-and-drop view it reports its configured size and draws itself for the drag
 * image.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.math.UtilMathAndroid;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.resources.layout.Area;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

public class ViewLayout extends View implements DnDAbleView {
    private final Bitmap mBmpImageArea;
    private final Bitmap mBmpTextBox;
    private int mWidth;
    private int mHeight;
    private Paint mPaintImageArea;
    private Rect mRectSrc;
    private RectF mRectDst;
    private Paint mPaintBG;
    private Paint mPaintBmp;
    private int mModelWidth;
    private int mModelHeight;
    private List<Area> mImageAreas;
    private List<Area> mTextAreas;
    private Matrix mMatrixOrientation;
    private boolean mSwapSize;
    private float mScaleX;
    private float mScaleY;

    private Bitmap mBmpBackground;
    private Rect mRectBG = new Rect();

    public ViewLayout(Context context, final Bitmap bmpImageArea, final Bitmap bmpTextBox) {
        super(context);
        mBmpImageArea = bmpImageArea;
        mBmpTextBox = bmpTextBox;
        setWillNotDraw(false);
        mPaintImageArea = new Paint();
        mPaintImageArea.setColor(Color.BLACK);
        mPaintImageArea.setStyle(Paint.Style.STROKE);

        // Starts as the full image-area bitmap, but fitOutsideCenter rewrites it for every area,
        // and both area loops share it.
        mRectSrc = new Rect(0, 0, bmpImageArea.getWidth(), bmpImageArea.getHeight());
        mRectDst = new RectF();
        mRectBG = new Rect();

        mPaintBG = new Paint();
        mPaintBG.setColor(Color.WHITE);

        mPaintBmp = new Paint();
        mPaintBmp.setAntiAlias(true);
        mPaintBmp.setFilterBitmap(true);
        mPaintBmp.setDither(true);

        mMatrixOrientation = new Matrix();
        setLayerType(LAYER_TYPE_HARDWARE, new Paint());
    }

    public void setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    public void setBitmapBackground(Bitmap bmpBackground) {
        if (bmpBackground == null) {
            return;
        }
        // The background is scaled to the content box, which is the configured size minus padding,
        // so 200x150 with 10 padding on each side gives 180x130; createScaledBitmap throws if
        // either result is zero or negative.
        mBmpBackground = Bitmap.createScaledBitmap(bmpBackground, mWidth - getPaddingLeft() - getPaddingRight(),
                mHeight - getPaddingTop() - getPaddingBottom(), false);
    }


    Drawable mCutout;
    Drawable mContour;

    {

        mCutout = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges_no_padding);
        mContour = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges_no_padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable cutout = mCutout;
        final Drawable contour = mContour;


        Rect r = new Rect(0, 0, getWidth(), getHeight());
        cutout.setBounds(r);
        contour.setBounds(r);

        // drawLayout runs as a callback inside the mask helper so the layout is clipped to the
        // cutout shape; the contour is drawn afterwards, on top and unmasked.
        UtilDrawable.drawMultWithMask(r.right, r.bottom, cutout, canvas, () -> drawLayout(canvas));

        contour.draw(canvas);
    }

    protected void drawLayout(Canvas canvas) {

        if (mBmpBackground == null) {
            canvas.drawRect(mRectBG, mPaintBG);
        } else {
            canvas.drawBitmap(mBmpBackground, getPaddingLeft(), getPaddingTop(), null);
        }

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // After this, canvas units are model units with the model origin at the content corner,
        // which is why the padding translate must come before the scale.
        canvas.scale(mScaleX, mScaleY);


        mPaintImageArea.setStrokeWidth(1f / mScaleX);

        int rot;
        Area area;
        final int S1 = mImageAreas.size();
        for (int i = 0; i < S1; i++) {
            area = mImageAreas.get(i);
            mRectDst.set(area.getLeft().intValue(),
                    area.getTop().intValue(),
                    area.getRight().intValue(),
                    area.getBottom().intValue());
            // mapRect replaces the rectangle with the axis-aligned bounds of the area after the
            // orientation rotation and shift.
            mMatrixOrientation.mapRect(mRectDst);
            // The width is multiplied by scaleX/scaleY so the crop matches the on-screen aspect
            // under the non-uniform canvas scale; a 100x100 model rect with scaleX 2 and scaleY 1
            // is passed as 200x100.
            UtilMathAndroid.fitOutsideCenter(mBmpImageArea.getWidth(),
                    mBmpImageArea.getHeight(),
                    mRectDst.width() * (mScaleX / mScaleY),
                    mRectDst.height(),
                    mRectSrc);
            canvas.save();
            rot = area.getRotation();
            // Negative angles are brought into range first so that -90 becomes 270, then 270 % 180
            // gives 90; a 180 turn draws unrotated. The pivot is the unmapped area's centre, not
            // the centre of mRectDst.
            while (rot < 0) {
                rot += 360;
            }
            canvas.rotate(rot % 180,
                    area.getLeft().intValue() + area.getWidth().intValue() / 2,
                    area.getTop().intValue() + area.getHeight().intValue() / 2);
            canvas.drawBitmap(mBmpImageArea, mRectSrc, mRectDst, mPaintBmp);
            canvas.restore();
        }


        final int S2 = mTextAreas.size();
        for (int i = 0; i < S2; i++) {
            area = mTextAreas.get(i);
            mRectDst.set(area.getLeft().intValue(),
                    area.getTop().intValue(),
                    area.getRight().intValue(),
                    area.getBottom().intValue());
            mMatrixOrientation.mapRect(mRectDst);
            UtilMathAndroid.fitOutsideCenter(mBmpTextBox.getWidth(), mBmpTextBox.getHeight(),
                    mRectDst.width() * (mScaleX / mScaleY),
                    mRectDst.height(),
                    mRectSrc);
            canvas.save();
            rot = area.getRotation();
            while (rot < 0) {
                rot += 360;
            }
            // Uses the same angle normalisation and pivot as the image areas.
            canvas.rotate(rot % 180,
                    area.getLeft().intValue() + area.getWidth().intValue() / 2,
                    area.getTop().intValue() + area.getHeight().intValue() / 2);

            canvas.drawBitmap(mBmpTextBox, mRectSrc, mRectDst, mPaintBmp);
            canvas.restore();
        }

        canvas.restore();
    }

    @Override
    public void drawDnD(Canvas canvas) {
        if (getBackground() != null) {
            getBackground().draw(canvas);
        }
        draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view always takes the size given to setSize or
        // setWidth.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the scale from the real laid-out size, because a scale computed in setModel
        // before layout used a width and height of zero.
        computeScale(mModelWidth, mModelHeight);
    }

    private void computeScale(int modelW, int modelH) {
        final int w = getWidth() - getPaddingLeft() - getPaddingRight();
        final int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // When swapped, the model height spans the view width; a 300x200 model in a 100x150
        // content box gives scaleX 100/200 = 0.5 and scaleY 150/300 = 0.5.
        if (mSwapSize) {
            mScaleX = (float) w / (float) modelH;
            mScaleY = (float) h / (float) modelW;
        } else {
            mScaleX = (float) w / (float) modelW;
            mScaleY = (float) h / (float) modelH;
        }

        // mRectBG is the content box, filled white when no background bitmap is set.
        mRectBG.set(getPaddingLeft(), getPaddingTop(), w + getPaddingLeft(), h + getPaddingTop());
    }

    @Override
    public int getDnDWidth() {
        return mWidth;
    }

    @Override
    public int getDnDHeight() {
        return mHeight;
    }

    @Override
    public void setDraggingVisible(boolean b) {

    }

    public void setModel(Template model) {
        Layout layout = model.getLayout();
        mModelWidth = layout.getWidth();
        mModelHeight = layout.getHeight();
        mImageAreas = layout.getImageAreas();
        // The text list belongs to this view and is refilled on each call with text areas followed
        // by free-text areas, while the image list is the layout's own list.
        if (mTextAreas == null) {
            mTextAreas = new ArrayList<Area>();
        }
        mTextAreas.clear();
        mTextAreas.addAll(layout.getTextAreas());
        mTextAreas.addAll(layout.getFreeTextAreas());
        computeScale(mModelWidth, mModelHeight);
    }

    @Override
    public boolean isDragable() {
        return true;
    }


    /**
     * Changes only the width; the height keeps its last value.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setPrjOrientation(UtilWDYPPM.Orientation prjOrientation) {
        mSwapSize = UtilWDYPPM.Orientation.isWidthHeightSwapped(prjOrientation);
        // Rotates about the model centre, so a 90 turn of a 300x200 model has bounds x -50..250
        // and y 50..150 before the shift; the translate of (-50, 50) moves these to x 0..200 and y
        // 0..300.
        mMatrixOrientation.setRotate(UtilWDYPPM.Orientation.getRotation(prjOrientation),
                mModelWidth / 2,
                mModelHeight / 2);

        if (mSwapSize) {
            // Integer division happens before the float conversion, so an odd size difference
            // truncates toward zero.
            float tX = (mModelHeight - mModelWidth) / 2;
            float tY = (mModelWidth - mModelHeight) / 2;
            mMatrixOrientation.postTranslate(tX, tY);
        }
    }
}
