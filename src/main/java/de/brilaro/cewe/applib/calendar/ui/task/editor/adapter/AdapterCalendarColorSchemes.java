/*
 * Lists the styles of one calendar design as colour-scheme tiles. The constructor turns each
 * style's background and text colour into a `BackgroundColorScheme` entry in the inherited
 * `mBackgrounds` list, keeping the style order. `getView` then paints a new bitmap for the tile:
 * the background colour with the sample text "AaBbCc" in the text colour. That bitmap is shown in
 * a fixed-size image view whose drawing masks the corners with a cutout drawable and then draws a
 * contour on top. The single `mPaintText1` is shared by all tiles and is recoloured on every
 * `getView` call.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImageFixedSize;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;

import std.datasource.abstractions.dao.Id;

public class AdapterCalendarColorSchemes extends AbsAdapterBackgrounds {
    private Paint mPaintText1;
    private String mText1;

    public AdapterCalendarColorSchemes(UIController uiController, float maxwidth, int height, String designStyleId) {
        super(uiController, maxwidth, height);

        Typeface typeFace = Typeface.create("Function", Typeface.NORMAL);
        mPaintText1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        mPaintText1.setTextSize(UIProperties.dipToSubPix(20));
        mPaintText1.setTypeface(typeFace);

        mText1 = "AaBbCc";

        // The inherited list may already hold entries, so it is created if missing and then
        // cleared, leaving only this design's styles.
        if (mBackgrounds == null) {
            mBackgrounds = new ArrayList<IBackground>();
        }

        mBackgrounds.clear();

        DS_CalendarV1 designStyleCalendar;
        // A missing design id becomes an unchecked RuntimeException, so constructing the adapter
        // fails outright. The original exception is not attached as its cause.
        try {
            designStyleCalendar = mCWMResources
                    .getFactory().getStyleProvider().getDesignStyleCalendar(designStyleId);
        } catch (EntityNotFoundException e) {
            throw new RuntimeException("Failed to get the design style to calendar. Style: " + designStyleId);
        }
        for (DS_CalendarStyleV1 calendarStyle : designStyleCalendar.getAllStyles()) {
            // These are the defaults if parsing fails. A background of 0 is fully transparent in
            // ARGB, and the text falls back to black.
            int colorBg = 0, colorText1 = Color.BLACK;
            // Both parses share one try. If the background fails, the text colour is never parsed
            // and stays black. If only the text fails, the parsed background is kept.
            try {
                colorBg = Color.parseColor(calendarStyle.getColorBg());

                if (calendarStyle.getColorText1() != null) {
                    colorText1 = Color.parseColor(calendarStyle.getColorText1());
                }
            } catch (Exception e) {
                // failed to parse color
                e.printStackTrace();
            }

            // The entry is added even after a parse failure, so each position still matches the
            // style at the same index of getAllStyles.
            mBackgrounds.add(new BackgroundColorScheme(colorBg, colorText1, calendarStyle.getName()));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewImageFixedSize image;
        // The same width is used both for a new view and for the tile bitmap, so the bitmap fills
        // the view.
        final int width = getViewWidth();
        // The anonymous subclass is created only for a new view. A recycled view is simply cast,
        // which holds as long as every view handed out comes from this branch.
        if (convertView == null) {
            image = new ViewImageFixedSize(mContext, width, mBackgroundHeight, mBitmapLoading, mBitmapError) {

                private Bitmap mCutoutBitmap = null;
                private Canvas mCutoutCanvas = null;

                private Paint mBufferPaint;

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);

                    // This setup runs once, on the first draw. It enables drawing and a hardware
                    // layer so that the DST_ATOP blend works against this view's own layer. With
                    // DST_ATOP, the result takes its alpha from the mask, so content already drawn
                    // survives only where the cutout drawable painted.
                    if (mBufferPaint == null) {
                        setWillNotDraw(false);
                        setLayerType(View.LAYER_TYPE_HARDWARE, null);

                        mBufferPaint = new Paint();
                        mBufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
                    }

                    // The mask is rebuilt only when it is missing or the measured size has
                    // changed. The old bitmap is recycled first to release its memory.
                    if (mCutoutBitmap == null || mCutoutBitmap.getWidth() != getMeasuredWidth()
                            || mCutoutBitmap.getHeight() != getMeasuredHeight()) {
                        if (mCutoutBitmap != null) {
                            mCutoutBitmap.recycle();
                        }

                        // ALPHA_8 is enough because the mask only has to carry coverage, not
                        // colour.
                        mCutoutBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ALPHA_8);
                        mCutoutCanvas = new Canvas(mCutoutBitmap);

                        Drawable draw = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges);
                        draw.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                        draw.draw(mCutoutCanvas);
                    }

                    // cut out edges using the cutout bitmap
                    canvas.drawBitmap(mCutoutBitmap, 0, 0, mBufferPaint);

                    // draw contour
                    Drawable draw = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges);
                    // The contour is drawn after the mask, so it is not cut away by it.
                    draw.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                    draw.draw(canvas);
                }
            };
        } else {
            image = (ViewImageFixedSize) convertView;
        }

        // The cast holds because the constructor adds only BackgroundColorScheme entries.
        BackgroundColorScheme colors = (BackgroundColorScheme) mBackgrounds.get(position);

        // A new ARGB bitmap is allocated on every call, including for recycled views.
        Bitmap bitmap = Bitmap.createBitmap(width, mBackgroundHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(colors.getColorBackground());

        mPaintText1.setColor(colors.getColorText1());
        // The text is centred horizontally with its baseline 20 dp above the bottom edge. The x
        // value is width / 2 in integer division minus half the text width. For example, width 201
        // and text width 80 give 100 − 40 = 60.
        canvas.drawText(mText1, width / 2 - mPaintText1.measureText(mText1) / 2, mBackgroundHeight - UIProperties.dipToPix(20), mPaintText1);

        image.setBitmap(AndroidBitmap.wrap(bitmap));

        return image;
    }

    /**
     * Holds one style's parsed colours and name. `isForAllPages` stays false until
     * `setForAllPages` is called.
     */
    public class BackgroundColorScheme implements IBackground {
        private int mColorBackground;
        private int mColorText1;
        private String mName;
        private boolean isForAllPages;

        public BackgroundColorScheme(int colorBackground, int colorText1, String name) {
            mColorBackground = colorBackground;
            mColorText1 = colorText1;
            mName = name;
        }

        public void setForAllPages(boolean forAllPages) {
            isForAllPages = forAllPages;
        }

        public String getName() {
            return mName;
        }

        public int getColorBackground() {
            return mColorBackground;
        }

        public int getColorText1() {
            return mColorText1;
        }

        @Override
        public boolean isForAllPages() {
            return isForAllPages;
        }

        @Override
        public Id getUri() {
            // no preview image available
            return null;
        }
    }
}
