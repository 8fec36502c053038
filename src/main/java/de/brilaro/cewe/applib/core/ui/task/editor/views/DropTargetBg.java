/*
 * Drawable for a drop target: a 60dp icon centred in its bounds, with optional text drawn over the
 * icon's centre and optional text below it. Text widths are measured when the strings are set, so
 * draw only does positioning arithmetic. When outer text exists, the icon and the text beneath it
 * are centred as one block.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import de.brilaro.android.core.ui.UIProperties;

public class DropTargetBg extends Drawable {
    private final Paint mPaintEnabled;
    private final Bitmap mBmpIcon;

    private Paint mPaintText;
    private String mInnerText, mOuterText;
    private float mInnerTextWidth, mOuterTextWidth;
    private int mOuterTextMargin;

    public DropTargetBg(Context context, int iconRes) {
        super();
        mPaintEnabled = new Paint();
        mPaintEnabled.setColor(0xFF00FF00);


        // The icon is scaled to a fixed 60dp square; the decoded source is recycled only when
        // scaling produced a new bitmap, because createScaledBitmap can return the same instance
        // when the size already matches.
        final int size = UIProperties.dipToPix(60);
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), iconRes);
        mBmpIcon = Bitmap.createScaledBitmap(bmp, size, size, true);
        if (bmp != mBmpIcon) {
            bmp.recycle();
        }

        mPaintText = new Paint();
        mPaintText.setColor(0xFF4F4F4F);
        mPaintText.setTextSize(UIProperties.dipToPix(14));
        mOuterTextMargin = UIProperties.dipToPix(10);

    }

    public void setInnerText(String text) {
        // The width is measured once here and reused by draw to centre the string horizontally on
        // the icon.
        mInnerTextWidth = mPaintText.measureText(text);
        mInnerText = text;
    }

    public void setOuterText(String text) {
        mOuterTextWidth = mPaintText.measureText(text);
        mOuterText = text;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int width = bounds.width();
        final int height = bounds.height();

        int x = bounds.left + width / 2 - mBmpIcon.getWidth() / 2;
        int y;
        if (mOuterText != null) {
            // Block height is icon plus margin plus one text size; at 3 pixels per dp that is 180
            // + 30 + 42 = 252, so the icon top sits 126 pixels above the vertical centre.
            final float totalH = mBmpIcon.getHeight() + mOuterTextMargin + mPaintText.getTextSize();
            y = (int) (bounds.top + height / 2 - totalH / 2);
        } else {
            y = bounds.top + height / 2 - mBmpIcon.getHeight() / 2;
        }

        canvas.drawBitmap(mBmpIcon, x, y, null);

        if (mInnerText != null) {
            final int tX = (int) (x + mBmpIcon.getWidth() / 2 - mInnerTextWidth / 2);
            // The baseline sits at the icon centre plus half the text size, which roughly centres
            // the glyphs vertically on the icon.
            final int tY = (int) (y + mBmpIcon.getHeight() / 2 + mPaintText.getTextSize() / 2);
            canvas.drawText(mInnerText, tX, tY, mPaintText);
        }

        if (mOuterText != null) {
            final int tX = (int) (x + mBmpIcon.getWidth() / 2 - mOuterTextWidth / 2);
            // The baseline lies one text size below the margin, so the text fills exactly the
            // space counted in totalH.
            final int tY = (int) (y + mBmpIcon.getHeight() + mOuterTextMargin + mPaintText.getTextSize());
            canvas.drawText(mOuterText, tX, tY, mPaintText);
        }

    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
