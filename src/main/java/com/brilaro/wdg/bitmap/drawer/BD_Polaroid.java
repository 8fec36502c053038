/*
 * Draws a picture framed as a polaroid card into a target bitmap. onPrepareDraw must run first for
 * the target's size: it fills the mCard and mPicture rectangles that onDraw then reads. An
 * instance therefore holds the layout of one target size at a time. onDraw paints a grey border,
 * the white card face and the first source, cropped to fit the picture area.
 */
package com.brilaro.wdg.bitmap.drawer;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

/**
 * Draws a picture as a polaroid: on a white card with a border, the picture inside a thin margin and with a
 * wider margin at the bottom.
 */
public class BD_Polaroid {
    private final RectF mPicture = new RectF();
    private final RectF mCard = new RectF();

    /**
     * The sizes of the polaroid, in pixels of the target.
     */
    public static class CFG_Polaroid {
        final float mInsideSize;
        final float mOutsideSize;
        final float mOffsetX;
        final float mOffsetY;
        final float mBorderSize;

        /**
         * @param insideSize  the white margin around the picture (the bottom margin is three times as wide)
         * @param outsideSize the space between the target's edges and the card
         * @param offsetX     a shift of the card to the right
         * @param offsetY     a shift of the card down
         * @param borderSize  the width of the grey line around the card
         */
        public CFG_Polaroid(float insideSize, float outsideSize, float offsetX, float offsetY, float borderSize) {
            mInsideSize = insideSize;
            mOutsideSize = outsideSize;
            mOffsetX = offsetX;
            mOffsetY = offsetY;
            mBorderSize = borderSize;
        }
    }

    /**
     * Computes the card and the picture area for a target of the size.
     */
    public void onPrepareDraw(int width, int height, CFG_Polaroid cfg, IBitmap[] sources) {
        // The card fills the target less mOutsideSize on each side, then moves by the offsets. For
        // example, a 100x100 target with outside 5 and offsetX 2 gives left 7 and right 97.
        mCard.set(cfg.mOutsideSize + cfg.mOffsetX, cfg.mOutsideSize + cfg.mOffsetY,
                width - cfg.mOutsideSize + cfg.mOffsetX, height - cfg.mOutsideSize + cfg.mOffsetY);
        // The picture sits inside the border and the margin, and its bottom margin is three
        // insides. For example, card bottom 95, border 1 and inside 4 give picture bottom 95 - 1 -
        // 12 = 82.
        mPicture.set(mCard.left + cfg.mBorderSize + cfg.mInsideSize, mCard.top + cfg.mBorderSize + cfg.mInsideSize,
                mCard.right - cfg.mBorderSize - cfg.mInsideSize, mCard.bottom - cfg.mBorderSize - 3 * cfg.mInsideSize);
    }

    /**
     * Draws the card and the first source, cropped to the picture area's aspect ratio, into the target.
     */
    public void onDraw(IBitmap target, CFG_Polaroid cfg, IBitmap[] sources) {
        IGraphics g = target.getGraphics();
        ICanvas canvas = g.createCanvas(target);
        IPaint paint = g.createPaint();
        try {
            paint.setAntiAlias(true);
            paint.setStyle(IPaint.Style.FILL);
            paint.setColor(0xFFBBBBBB);
            canvas.drawRect(mCard, paint);
            paint.setColor(0xFFFFFFFF);
            // The grey card is overpainted in white except for a band of mBorderSize, which leaves
            // the grey line.
            canvas.drawRect(mCard.left + cfg.mBorderSize, mCard.top + cfg.mBorderSize, mCard.right - cfg.mBorderSize, mCard.bottom - cfg.mBorderSize, paint);
            // An empty picture area is skipped, which also avoids a zero height in the aspect
            // division below.
            if (sources != null && sources.length > 0 && sources[0] != null && !mPicture.isEmpty()) {
                IBitmap src = sources[0];
                float aspect = mPicture.width() / mPicture.height();
                int w = src.getWidth(), h = src.getHeight();
                Rect crop;
                // Center crop that keeps the picture's aspect: a wider source loses columns on
                // both sides, and a taller one loses rows. For example, a 400x200 source at aspect
                // 1.0 gets cw 200 and keeps x from 100 to 300.
                if ((float) w / h > aspect) {
                    int cw = Math.round(h * aspect);
                    crop = new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
                } else {
                    int ch = Math.round(w / aspect);
                    crop = new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
                }
                paint.setFilterBitmap(true);
                canvas.drawBitmap(src, crop, mPicture, paint);
            }
        } finally {
            paint.destroy();
            canvas.destroy();
        }
    }
}
