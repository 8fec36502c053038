/*
 * Draws a pen preview: a circle whose radius grows with the pen's width as a fraction of
 * DrawingToolWidthPicker.MAX_WIDTH, centred in the drawable's bounds over a checkered background
 * bitmap on a black canvas. setPen swaps the pen, and the next draw picks up the new one. An
 * eraser pen is drawn as a thin black outline instead of a filled circle in the pen colour.
 */
package de.brilaro.wacom.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.wacom.R;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.ui.DrawingToolWidthPicker;

/**
 * Displays a point with a given pen
 */
public class PointDraw extends Drawable {

    int penWidth;
    Paint paint;
    PenSettings pen;
    /**
     * Decoded once in the constructor and reused on every draw; draw skips it when decoding
     * returned null.
     */
    Bitmap backgroundBitmap;

    public PointDraw(Context context, int penWidth, PenSettings pen) {
        this.penWidth = penWidth;
        paint = new Paint();
        backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_checked);
        this.pen = pen;
    }

    public void setPen(PenSettings pen) {
        this.pen = pen;
    }

    @Override
    public void draw(Canvas canvas) {
        int borderWidth = UIProperties.dipToPix(1f);
        canvas.drawColor(Color.BLACK);
        Rect bounds = getBounds();
        int boundWidth = bounds.right - bounds.left;
        int boundHeight = bounds.bottom - bounds.top;
        // The pen width as a fraction of the maximum, so a pen at MAX_WIDTH gives 1 and the circle
        // spans the shorter side of the bounds.
        float realWidthPerc = 1f * pen.getWidth() / DrawingToolWidthPicker.MAX_WIDTH;
        // Example: a pen at half the maximum in 200x100 bounds gives r = 0.5 * (100 / 2) = 25, so
        // gapWidth = 100 - 25 = 75 and gapHeight = 50 - 25 = 25. The halving is integer division,
        // so an odd side loses its remainder.
        float r = realWidthPerc * (Math.min(boundWidth, boundHeight) / 2);
        int gapWidth = (int) ((boundWidth / 2) - r);
        int gapHeight = (int) ((boundHeight / 2) - r);

        int color = pen.getColor();
        boolean filled = true;
        // An eraser has no colour of its own, so it is shown as a 1-pixel black ring.
        if (pen.isEraser()) {
            filled = false;
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            color = Color.BLACK;
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(color);

        if(backgroundBitmap != null) {
            // The background is stretched into the canvas inset by one dip on each side, which
            // leaves the black fill from drawColor visible as a frame.
            canvas.drawBitmap(backgroundBitmap, new Rect(0, 0, canvas.getWidth(), backgroundBitmap.getHeight()), new Rect(borderWidth, borderWidth, canvas.getWidth() - borderWidth, canvas.getHeight() - borderWidth), new Paint());
        }
        // The arc rectangle is inset by the gaps and the border, so the drawn circle is 2 *
        // borderWidth narrower than 2r.
        canvas.drawArc(new RectF(bounds.left + borderWidth + gapWidth, bounds.top + borderWidth + gapHeight, bounds.right - gapWidth - borderWidth, bounds.bottom - gapHeight - borderWidth), 0, 360, filled, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        //no implementation is required to decide alpha
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        //no implementation is required to decide colorfilters
    }

    @Override
    public int getOpacity() {
        // 0 is the value of PixelFormat.UNKNOWN.
        return 0;
    }
}
