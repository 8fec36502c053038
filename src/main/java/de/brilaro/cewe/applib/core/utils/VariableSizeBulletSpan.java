/*
 * Draws a filled round bullet in a paragraph's leading margin, with a radius from a
 * density-dependent size and an optional fixed color. The span can also be written to a Parcel and
 * rebuilt from one. The margin width it reserves and the circle it draws both come from the same
 * radius, so the gap follows the bullet size.
 */
package de.brilaro.cewe.applib.core.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import de.brilaro.android.core.ui.UIProperties;

public class VariableSizeBulletSpan implements LeadingMarginSpan, ParcelableSpan {
    public static final int STANDARD_GAP_WIDTH = 2;
    private final int mGapWidth;
    private final boolean mWantColor;
    private final int mColor;
    /**
     * Radius in pixels; it is not final so the Parcel constructor can overwrite it with the
     * written value.
     */
    private int bulletRadius = UIProperties.dipToPix(3f, 3f, 2f, 1.5f);
    /**
     * Circle path shared by every instance, built once on the first hardware-accelerated draw and
     * then reused as is.
     */
    private static Path sBulletPath = null;

    public VariableSizeBulletSpan() {
        this.mGapWidth = STANDARD_GAP_WIDTH;
        this.mWantColor = false;
        this.mColor = 0;
    }

    public VariableSizeBulletSpan(int gapWidth) {
        this.mGapWidth = gapWidth;
        this.mWantColor = false;
        this.mColor = 0;
    }

    public VariableSizeBulletSpan(int gapWidth, int color) {
        this.mGapWidth = gapWidth;
        this.mWantColor = true;
        this.mColor = color;
    }

    /**
     * Reads the four ints in the order writeToParcelInternal writes them: gap, color flag (nonzero
     * means true), color, radius.
     */
    public VariableSizeBulletSpan(Parcel src) {
        this.mGapWidth = src.readInt();
        this.mWantColor = src.readInt() != 0;
        this.mColor = src.readInt();
        this.bulletRadius = src.readInt();
    }

    public int getSpanTypeId() {
        return this.getSpanTypeIdInternal();
    }

    /** @hide */
    public int getSpanTypeIdInternal() {
        return 8;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        this.writeToParcelInternal(dest, flags);
    }

    /** @hide */
    public void writeToParcelInternal(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor, or a rebuilt span gets shifted
        // values.
        dest.writeInt(this.mGapWidth);
        dest.writeInt(this.mWantColor ? 1 : 0);
        dest.writeInt(this.mColor);
        dest.writeInt(bulletRadius);
    }

    public int getLeadingMargin(boolean first) {
        // Bullet diameter plus gap; for example, radius 3 and the standard gap of 2 give 2*3+2 = 8
        // pixels.
        return 2 * bulletRadius + this.mGapWidth;
    }

    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // Draws only on the line where the span begins, so a paragraph that wraps onto several
        // lines gets one bullet.
        if (((Spanned)text).getSpanStart(this) == start) {
            // Style and color are saved here and restored at the end because the same paint goes
            // on to draw the text.
            Paint.Style style = paint.getStyle();
            int oldcolor = 0;
            if (this.mWantColor) {
                oldcolor = paint.getColor();
                paint.setColor(this.mColor);
            }

            paint.setStyle(Paint.Style.FILL);
            if (canvas.isHardwareAccelerated()) {
                if (sBulletPath == null) {
                    sBulletPath = new Path();
                    sBulletPath.addCircle(0.0F, 0.0F, bulletRadius, Path.Direction.CW);
                }

                canvas.save();
                // Puts the centre one radius in from the margin edge, stepping by dir so
                // right-to-left text works too, and halfway between top and bottom.
                canvas.translate(x + dir * bulletRadius, (top + bottom) / 2.0F);
                canvas.drawPath(sBulletPath, paint);
                canvas.restore();
            } else {
                canvas.drawCircle((float)(x + dir * bulletRadius), (top + bottom) / 2.0F, bulletRadius, paint);
            }

            if (this.mWantColor) {
                paint.setColor(oldcolor);
            }

            paint.setStyle(style);
        }
    }
}
