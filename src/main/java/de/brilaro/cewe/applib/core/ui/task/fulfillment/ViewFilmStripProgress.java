/*
 * Draws a film strip bitmap as a progress bar: first darkened over the whole view, then at full
 * brightness clipped to a rectangle whose right edge follows the progress, so the bright part
 * grows from the left. The view always measures to the size given at construction.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ViewFilmStripProgress extends View {

    private int mWidth;
    private int mHeight;
    private Paint mBlack;
    private Paint mWhite;
    private Bitmap mFilmStripBitmap;
    private RectF mProgressRect;

    public ViewFilmStripProgress(Context context, int width, int height) {
        super(context);
        this.mWidth = width;
        this.mHeight = height;

        mWhite = new Paint();
        mWhite.setAntiAlias(true);

        mBlack = new Paint();
        mBlack.setAntiAlias(true);
        // The matrix halves red, green and blue and keeps alpha, giving the darkened copy.
        mBlack.setColorFilter(new ColorMatrixColorFilter(
                new ColorMatrix(
                        new float[]{
                                0.5f, 0, 0, 0, 0,
                                0, 0.5f, 0, 0, 0,
                                0, 0, 0.5f, 0, 0,
                                0, 0, 0, 1, 0
                        }
                )));
    }

    public void setFilmStripBitmap(Bitmap filmStripBitmap) {
        this.mFilmStripBitmap = filmStripBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle starts 1 pixel wide and is created on the first draw, so until then
        // setProgress only invalidates.
        if (mProgressRect == null) {
            mProgressRect = new RectF(0, 0, 1, mHeight);
        }
        if (mFilmStripBitmap != null) {
            canvas.drawBitmap(mFilmStripBitmap, 0, 0, mBlack);
            canvas.save();
            canvas.clipRect(mProgressRect);
            canvas.drawBitmap(mFilmStripBitmap, 0, 0, mWhite);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the view always takes its fixed size.
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Progress is a percentage: 50 on a 400 wide view puts the right edge at 200; values outside 0
     * to 100 are not clamped.
     */
    public void setProgress(float progress) {
        if (mProgressRect != null) {
            mProgressRect.right = mWidth * (progress / 100f);
        }
        invalidate();
    }
}
